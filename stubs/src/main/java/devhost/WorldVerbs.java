// The dev host's world verbs (not a stand-in): a player moves, looks, gets items, places, breaks and uses blocks, fishes and
// kills a mob, and the events the game fires for each are fired in the game's order.
package devhost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

final class WorldVerbs {
    static final String VERBS = "tp X Y Z | look X Y Z | give ITEM [N] | setblock BLOCK X Y Z | place BLOCK X Y Z | break X Y Z | use X Y Z"
            + " | push X Y Z DIR | fish | kill MOB";
    /** The mobs that are monsters in the game (the rest are animals or villagers). */
    private static final Set<String> MONSTERS = Set.of("zombie", "husk", "drowned", "skeleton", "stray", "wither_skeleton", "creeper",
            "spider", "cave_spider", "enderman", "endermite", "silverfish", "witch", "pillager", "vindicator", "evoker", "blaze",
            "zombified_piglin", "guardian", "warden");
    private static final ResourceKey<net.minecraft.world.damagesource.DamageType> PLAYER_ATTACK =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("player_attack"));
    /** What a block drops when broken without silk touch, where it is not the block's own item. */
    private static final Map<String, String> LOOT = Map.of("minecraft:stone", "minecraft:cobblestone", "minecraft:iron_ore", "minecraft:raw_iron");

    private WorldVerbs() { }

    /** A console line starting with one of the verbs, for the current player {@code name}. */
    static void console(DevHost host, String name, String[] w) {
        if (name == null) throw new IllegalArgumentException("no current player (join NAME first)");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "tp" -> host.tp(name, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "look" -> host.look(name, i(w[1]), i(w[2]), i(w[3]));
            case "give" -> host.give(name, w[1], w.length > 2 ? i(w[2]) : 1);
            case "setblock" -> host.setBlock(w[1], i(w[2]), i(w[3]), i(w[4]));
            case "place" -> host.place(name, w[1], i(w[2]), i(w[3]), i(w[4]));
            case "break" -> host.breakBlock(name, i(w[1]), i(w[2]), i(w[3]));
            case "use" -> host.use(name, i(w[1]), i(w[2]), i(w[3]));
            case "push" -> host.push(i(w[1]), i(w[2]), i(w[3]), Direction.valueOf(w[4].toUpperCase(Locale.ROOT)));
            case "fish" -> host.fish(name);
            case "kill" -> host.kill(name, w[1]);
            default -> throw new IllegalArgumentException("unknown verb " + w[0]);
        }
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static void note(String text) { System.out.println("(world) " + text); }

    static void tp(ServerPlayer p, double x, double y, double z) {
        p.teleportTo(p.serverLevel(), x, y, z, Set.of(), p.getYRot(), p.getXRot());
    }

    /** Turns the player's eyes to the centre of the block. */
    static void look(ServerPlayer p, BlockPos pos) {
        Vec3 eye = p.getEyePosition(), to = pos.getCenter();
        double dx = to.x - eye.x, dy = to.y - eye.y, dz = to.z - eye.z;
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    static void give(ServerPlayer p, String id, int count) {
        Item item = item(id);
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
            left -= stack.getCount();
            if (!p.getInventory().add(stack)) throw new IllegalArgumentException("inventory full");
        }
    }

    /** The world has this block, as generated or set by /setblock: no event. {@code BLOCK[prop=value,…]} sets properties. */
    static void setBlock(ServerLevel level, String block, BlockPos pos) {
        BlockState state = state(block);
        level.setBlock(pos, state, 3);
        note("set " + state + " at " + pos.toShortString());
    }

    /**
     * As the game's BlockItem.place under NeoForge: the state for placement, the block set, its setPlacedBy, then EntityPlaceEvent
     * (cancelled: the block replaced is put back); the held item of that block is used up in survival.
     */
    static void place(ServerPlayer p, String block, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        BlockState replaced = level.getBlockState(pos);
        if (!replaced.isAir()) throw new IllegalArgumentException(pos.toShortString() + " is not empty");
        BlockState given = state(block);
        // Placing needs no matching item here: without one in the main hand a new stack stands in
        // and nothing is used up, while the game places only from the held item.
        ItemStack held = p.getMainHandItem(), stack = held.is(given.getBlock().asItem()) ? held : new ItemStack(given.getBlock());
        // A state written with brackets is placed as given, skipping getStateForPlacement, which
        // the game always consults; the context is always a click on the top face at the block's
        // centre.
        BlockState placed = block.contains("[") ? given : given.getBlock().getStateForPlacement(
                new BlockPlaceContext(level, p, InteractionHand.MAIN_HAND, stack, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false)));
        if (placed == null) return;
        level.setBlock(pos, placed, 11);
        placed.getBlock().setPlacedBy(level, pos, placed, p, stack);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, replaced, placed, level.getBlockState(pos.below()), p)).isCanceled()) {
            level.setBlock(pos, replaced, 3);
            note("placing cancelled at " + pos.toShortString());
            return;
        }
        if (stack == held && !p.getAbilities().instabuild) held.shrink(1);
        note("placed " + placed + " at " + pos.toShortString());
    }

    /**
     * As ServerPlayerGameMode.destroyBlock: BreakEvent (cancelled: nothing happens), the block removed (its onRemove), then in
     * survival its drops through BlockDropsEvent, which the player picks up.
     */
    static void breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) throw new IllegalArgumentException("no block at " + pos.toShortString());
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()) {
            note("breaking cancelled at " + pos.toShortString());
            return;
        }
        var blockEntity = level.getBlockEntity(pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        note("broke " + state + " at " + pos.toShortString());
        if (p.getAbilities().instabuild) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : drops(state)) drops.add(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, blockEntity, drops, p, p.getMainHandItem()));
        // The drops go straight into the inventory, and a stack that does not fit is lost; the
        // game spawns them as item entities in the world.
        if (!event.isCanceled()) for (ItemEntity drop : event.getDrops()) p.getInventory().add(drop.getItem());
    }

    private static List<ItemStack> drops(BlockState state) {
        Block block = state.getBlock();
        // Drops come from this method, not from loot tables, so tool, enchantments and chance play
        // no part: stone broken by hand still gives cobblestone, and every mature crop gives one
        // wheat plus its own item, whatever the crop.
        if (block instanceof CropBlock crop) return crop.isMaxAge(state)
                ? List.of(new ItemStack(Items.WHEAT), new ItemStack(block.asItem())) : List.of(new ItemStack(block.asItem()));
        String loot = LOOT.get(BuiltInRegistries.BLOCK.getKey(block).toString());
        Item item = loot != null ? item(loot) : block.asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    /** As ServerPlayerGameMode.useItemOn, main hand: the player looks at the block, RightClickBlock, then the block's useWithoutItem. */
    static void use(ServerPlayer p, BlockPos pos) {
        if (p.serverLevel().getBlockState(pos).isAir()) throw new IllegalArgumentException("no block at " + pos.toShortString());
        look(p, pos);
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit)).isCanceled()) {
            note("use cancelled at " + pos.toShortString());
            return;
        }
        // Only the block's useWithoutItem runs; the game first tries the block with the held item
        // and then the item's own use, and neither happens here.
        note("used " + p.serverLevel().getBlockState(pos) + ": " + p.serverLevel().getBlockState(pos).useWithoutItem(p.serverLevel(), p, hit));
    }

    /** A piston at {@code pos} facing {@code facing} extends: PistonEvent.Pre, then the line of blocks in front moves one step. */
    static void push(ServerLevel level, BlockPos pos, Direction facing) {
        PistonEvent.Pre event = new PistonEvent.Pre(level, pos, level.getBlockState(pos), facing, PistonEvent.PistonMoveType.EXTEND);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) { note("piston cancelled"); return; }
        var resolver = event.getStructureHelper();
        if (!resolver.resolve()) { note("piston blocked"); return; }
        // Destroyed blocks become air without drops, and the moved blocks land at once: no piston
        // head, no moving-block entities and no PistonEvent.Post, as the game has. The block at
        // pos is never checked to be a piston.
        for (BlockPos broken : resolver.getToDestroy()) level.setBlock(broken, Blocks.AIR.defaultBlockState(), 3);
        List<BlockPos> moved = resolver.getToPush();
        List<BlockState> states = moved.stream().map(level::getBlockState).toList();
        for (BlockPos from : moved) level.setBlock(from, Blocks.AIR.defaultBlockState(), 3);
        for (int k = 0; k < moved.size(); k++) level.setBlock(moved.get(k).relative(facing), states.get(k), 3);
        note("pushed " + moved.size() + " block(s) " + facing.name().toLowerCase(Locale.ROOT));
    }

    /** As FishingHook.retrieve with a fish on the hook: ItemFishedEvent (cancelled: nothing caught), then the catch reaches the player. */
    static void fish(ServerPlayer p) {
        // The catch is always one cod and the rod damage 1, where the game rolls the fishing loot
        // table.
        ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(p, List.of(new ItemStack(Items.COD)), 1));
        if (event.isCanceled()) { note("catch lost"); return; }
        note("caught " + event.getDrops());
        event.getDrops().forEach(p.getInventory()::add);
    }

    /**
     * The player hits a mob in front of it until it dies: AttackEntityEvent, LivingIncomingDamageEvent (either cancelled: it lives),
     * then LivingDeathEvent (cancelled: it lives).
     */
    static void kill(ServerPlayer p, String mob) {
        String name = mob.startsWith("minecraft:") ? mob.substring(10) : mob;
        Vec3 at = p.position().add(p.getViewVector(1).x, 0, p.getViewVector(1).z);
        // The target is a plain Monster or LivingEntity subclass, not the named mob's type, and it
        // is never added to the level.
        LivingEntity target = MONSTERS.contains(name) ? new Hostile(p.level()) : new Animal(p.level());
        target.setPos(at.x, at.y, at.z);
        DamageSource source = new DamageSource(PLAYER_ATTACK, Set.of(), p);
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, target)).isCanceled()
                || NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, source, target.getMaxHealth())).isCanceled()) {
            note("attack on " + name + " cancelled");
            return;
        }
        target.setHealth(0);
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(target, source)).isCanceled()) { target.setHealth(1); note(name + " survived"); return; }
        // The mob is removed without drops or experience, unlike a mob killed in the game.
        target.discard();
        note("killed " + name + (target instanceof Monster ? " (monster)" : ""));
    }

    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalArgumentException("unknown item " + id);
        return BuiltInRegistries.ITEM.get(key);
    }

    /** {@code namespace:block[prop=value,…]}. */
    private static BlockState state(String text) {
        int open = text.indexOf('[');
        ResourceLocation key = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("unknown block " + text);
        BlockState state = BuiltInRegistries.BLOCK.get(key).defaultBlockState();
        if (open >= 0) for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> property = state.getValues().keySet().stream().filter(q -> q.getName().equals(kv[0].strip())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no property " + kv[0] + " on " + key));
            state = with(state, property, kv[1].strip());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        for (T v : property.getPossibleValues())
            if (v.toString().toLowerCase(Locale.ROOT).equals(value.toLowerCase(Locale.ROOT))) return state.setValue(property, v);
        throw new IllegalArgumentException("bad value " + value + " for " + property.getName());
    }

    private static final class Hostile extends Monster {
        Hostile(Level level) { super(level); }
    }

    private static final class Animal extends LivingEntity {
        Animal(Level level) { super(level); }
        @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    }
}
