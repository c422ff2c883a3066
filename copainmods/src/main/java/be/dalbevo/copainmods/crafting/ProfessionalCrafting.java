/*
 * Lets company members craft sector-specific items at a placed workbench, using recipes read from
 * JSON resources. Using the block opens a crafting screen whose list comes from entries, which
 * tests each recipe against every company. craft re-checks the position, recipe and permission,
 * then consumes ingredients and adds the output inside a ledger transaction. Permission needs an
 * active membership, a company profile whose emblem matches the recipe sector, a banking licence
 * for the BANK sector, and either the DIRECTOR role or a per-company grant that grant toggles.
 * Recipes are read again from resources on each call to recipes.
 */
package be.dalbevo.copainmods.crafting;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.BankShapes;
import be.dalbevo.copainmods.commerce.CommerceBlocks;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.MarketState;
import be.dalbevo.copainmods.common.Domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Resource-defined professional recipes, optional sector licences, and
 * per-member director grants.
 */
public final class ProfessionalCrafting {
    
    /**
     * The result and ingredient keys are item registry ids. count is the output stack size,
     * checked to be 1 to 64 on load, and ingredients maps an item id to its quantity.
     */
    public record Recipe(String id, String sector, String result, int count, Map<String, Integer> ingredients) { }

    /**
     * The block is registered through the shared commerce registers. strength 4.0 sets both its
     * hardness and its blast resistance.
     */
    public static final DeferredBlock<Workbench> BLOCK = CommerceBlocks.BLOCKS.register(
            "professional_workbench", () -> new Workbench(BlockBehaviour.Properties.of().strength(4.0f)));
    public static final Supplier<BlockItem> ITEM = CommerceBlocks.ITEMS.registerSimpleBlockItem(BLOCK);

    /**
     * Calling this loads the class, which runs the static BLOCK and ITEM registrations above.
     */
    public static void init() { }

    public static final class Workbench extends Block {
        Workbench(BlockBehaviour.Properties properties) { super(properties); }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The shape is always looked up with NORTH, so it ignores the block state and does not
            // rotate.
            return BankShapes.get("professional_workbench", Direction.NORTH);
        }

        @Override protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player, BlockHitResult h) {
            // Only the server opens the screen. The packed position long is sent as the scope
            // string, which workstation later parses back. sidedSuccess gives SUCCESS on the
            // client and CONSUME on the server.
            if (player instanceof ServerPlayer serverPlayer) CommerceBlocks.attempt(serverPlayer, () -> CommerceNetwork.open(serverPlayer, "crafting", Long.toString(p.asLong())));
            return InteractionResult.sidedSuccess(l.isClientSide);
        }
    }

    public static List<Recipe> recipes(ServerPlayer p) {
        // Picks up every .json file under professional_recipes in this namespace, with one
        // resource per location.
        Map<ResourceLocation, Resource> resources =
                p.server.getResourceManager().listResources("copainmods/professional_recipes",
                        id -> id.getNamespace().equals("copainmods") && id.getPath().endsWith(".json"));
        ArrayList<Recipe> result = new ArrayList<>();
        // Sorting by resource location keeps the recipe order stable, and entries lists recipes in
        // that order.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                Recipe recipe = CommercePersistence.JSON.fromJson(reader, Recipe.class);
                // One malformed file aborts the whole load instead of being skipped. For example,
                // a count of 65 or ten ingredients throws. Each ingredient quantity is checked
                // later, inside craft.
                if (recipe == null || recipe.count() < 1 || recipe.count() > 64 || recipe.ingredients().isEmpty()
                        || recipe.ingredients().size() > 9) {
                    throw new IllegalStateException("Recette professionnelle invalide : " + entry.getKey());
                }
                result.add(recipe);
            } catch (IOException ex) { throw new IllegalStateException(ex); }
        });
        return result;
    }

    /**
     * Resolves the company from the current snapshot. A malformed id makes UUID.fromString throw
     * IllegalArgumentException, the same type as the membership failure.
     */
    private static Domain.Company company(ServerPlayer p, String id) {
        Domain.Company company = CopainMods.service(p.server).snapshot().companies.get(UUID.fromString(id));
        if (company == null || !company.active() || !company.members().containsKey(p.getUUID())) {
            throw new IllegalArgumentException("Société active et adhésion requises.");
        }
        return company;
    }

    /**
     * Reads the snapshot and market state fresh on every call. entries calls it once per company
     * per recipe, and craft calls it both before and inside the transaction.
     */
    public static boolean allowed(ServerPlayer p, Domain.Company company, Recipe recipe) {
        if (!company.active() || !company.members().containsKey(p.getUUID())) return false;
        Domain.CompanyProfile profile = CopainMods.service(p.server).snapshot().companyProfiles.get(company.id());
        // The emblem's enum name must equal the sector string exactly, so sector BANK needs an
        // emblem named BANK.
        if (profile == null || !profile.emblem().name().equals(recipe.sector())) return false;
        MarketState state = CommerceService.get(p.server).state();
        if (recipe.sector().equals("BANK") && !state.banking.licensed(company.id().toString())) return false;
        Domain.Role role = company.members().get(p.getUUID());
        // Grants are kept as member UUID strings, keyed by the company UUID string. Directors pass
        // without a grant.
        return role == Domain.Role.DIRECTOR || state.craftGrants
                .getOrDefault(company.id().toString(), Set.of()).contains(p.getStringUUID());
    }

    /**
     * scope is the block position packed as a decimal long. The check rejects a player object no
     * longer in the player list, spectators, instabuild players, anyone farther than 6 blocks
     * (squared 36) from the block centre, an unloaded chunk, and a position where the workbench no
     * longer stands.
     */
    private static BlockPos workstation(ServerPlayer p, String scope) {
        var pos = BlockPos.of(Long.parseLong(scope));
        if (p.server.getPlayerList().getPlayer(p.getUUID()) != p || p.isSpectator() || p.getAbilities().instabuild
                || p.distanceToSqr(pos.getCenter()) > 36.0 || !p.level().hasChunkAt(pos)
                || !p.level().getBlockState(pos).is(BLOCK.get())) {
            throw new IllegalArgumentException("Atelier professionnel proche et joueur en survie requis.");
        }
        return pos;
    }

    public static List<CommerceNetwork.Entry> entries(ServerPlayer p, String scope) {
        // Called only for its checks, so it throws before any recipe is listed.
        workstation(p, scope);
        ArrayList<CommerceNetwork.Entry> result = new ArrayList<>();
        for (Recipe recipe : recipes(p)) {
            Item resultItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(recipe.result()));
            String inputs = recipe.ingredients().entrySet().stream()
                    .map(e -> e.getValue() + " × " + new ItemStack(BuiltInRegistries.ITEM
                            .get(ResourceLocation.parse(e.getKey()))).getHoverName().getString())
                    .collect(Collectors.joining("\n"));
            // Every company in the snapshot is tested, and allowed drops those the player is not a
            // member of.
            List<Domain.Company> companies = CopainMods.service(p.server).snapshot().companies.values().stream()
                    .filter(c -> allowed(p, c, recipe)).toList();
            // With no eligible company, a locked entry with an empty action still shows the recipe
            // and its inputs.
            if (companies.isEmpty()) {
                result.add(new CommerceNetwork.Entry(recipe.id(),
                        new ItemStack(resultItem).getHoverName().getString() + " · verrouillé",
                        "Secteur : " + recipe.sector() + " ; direction ou autorisation de fabrication requise.\n" + inputs,
                        recipe.result(), "", List.of()));
            }
            for (Domain.Company company : companies) {
                // The recipe id joined with the company UUID keeps each company's entry distinct.
                // The args are in the order craft expects: scope, recipe id, company id.
                result.add(new CommerceNetwork.Entry(recipe.id() + company.id(),
                        new ItemStack(resultItem).getHoverName().getString() + " × " + recipe.count()
                                + " · " + company.name(), inputs, recipe.result(), "craft",
                        List.of(scope, recipe.id(), company.id().toString())));
            }
        }
        return result;
    }

    public static String craft(ServerPlayer p, UUID op, List<String> args) {
        // The args come from entries in this order: scope, recipe id, company id.
        if (args.size() != 3) throw new IllegalArgumentException("Recette invalide");
        workstation(p, args.getFirst());
        Recipe recipe = recipes(p).stream().filter(r -> r.id().equals(args.get(1))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Recette absente"));
        Domain.Company company = company(p, args.get(2));
        if (!allowed(p, company, recipe)) throw new IllegalArgumentException("Secteur, licence ou permission de fabrication manquants.");
        return CommerceService.get(p.server).ledger().transact(p, op,
                "professional.craft:" + String.join(":", args), true, (state, balances) -> {
                    // Membership, profile, licence or grants may have changed since the outer
                    // check, so permission is checked again inside the transaction.
                    if (!allowed(p, company(p, args.get(2)), recipe)) {
                        throw new IllegalArgumentException("Autorisation révoquée");
                    }
                    LinkedHashMap<String, Integer> remaining = new LinkedHashMap<>(recipe.ingredients());
                    // Every quantity is checked before any stack is touched.
                    remaining.forEach((id, count) -> {
                        if (count == null || count < 1 || count > 64) throw new IllegalArgumentException("Ingrédient invalide");
                    });
                    // Scans the 36 main inventory slots, which excludes armour and offhand. Stacks
                    // with any component changes are skipped. For example, a recipe needs 10 iron
                    // and two slots hold 6 and 8: the first shrinks by 6, leaving 4 needed, and
                    // the second shrinks by 4.
                    for (int slot = 0; slot < 36; slot++) {
                        ItemStack stack = p.getInventory().getItem(slot);
                        if (stack.isEmpty() || !stack.getComponentsPatch().isEmpty()) continue;
                        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                        int needed = remaining.getOrDefault(id, 0);
                        int used = Math.min(needed, stack.getCount());
                        if (used > 0) {
                            stack.shrink(used);
                            remaining.put(id, needed - used);
                        }
                    }
                    // Any positive remainder means the scanned slots could not cover a quantity.
                    if (remaining.values().stream().anyMatch(n -> n > 0)) {
                        throw new IllegalArgumentException("Ingrédients insuffisants. Aucun objet consommé.");
                    }
                    ItemStack output = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(recipe.result())), recipe.count());
                    // Inventory.add shrinks the stack it inserts, so a non-empty output afterwards
                    // means only part of it fit. An unknown result id gives an empty stack, which
                    // is rejected here too.
                    if (output.isEmpty() || !p.getInventory().add(output) || !output.isEmpty()) {
                        throw new IllegalArgumentException("Inventaire plein. Aucun objet consommé.");
                    }
                    return "Fabrication professionnelle confirmée : " + recipe.count() + " × " + recipe.result();
                });
    }

    /**
     * Only a director of an active company may change grants, and the target must already be a
     * member. A malformed member string throws from UUID.fromString.
     */
    public static String grant(ServerPlayer p, UUID operation, String id, String member, boolean enabled) {
        Domain.Company c = company(p, id);
        if (c.members().get(p.getUUID()) != Domain.Role.DIRECTOR || !c.members().containsKey(UUID.fromString(member))) {
            throw new IllegalArgumentException("Direction et salarié membre requis.");
        }
        return CommerceService.get(p.server).ledger().transact(p, operation,
                "craft.grant:" + id + ":" + member + ":" + enabled, false, (s, b) -> {
                    // Copying into a HashSet lets the set be edited even when the default is the
                    // immutable Set.of(). The new set then replaces the stored one.
                    HashSet<String> grants = new HashSet<>(s.craftGrants.getOrDefault(c.id().toString(), Set.of()));
                    // The UUID round trip turns the string into the canonical form that allowed
                    // compares with getStringUUID. Removing a member who holds no grant changes
                    // nothing.
                    if (enabled) grants.add(UUID.fromString(member).toString()); else grants.remove(UUID.fromString(member).toString());
                    s.craftGrants.put(c.id().toString(), grants);
                    return "Autorisation de fabrication mise à jour.";
                });
    }
}
