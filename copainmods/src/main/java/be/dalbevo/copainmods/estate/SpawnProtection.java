/*
 * Enforces the estate rules on live game events. Each handler turns an event into a world id and
 * block position and asks deny, which reads a per-tick cached EstateState: managed positions,
 * inside a property or anywhere in a protected world, are closed to non-players and to players
 * below permission level 3 unless the ledger allows them. Explosions are trimmed instead of
 * cancelled, and players in protected worlds take no damage except from falling out of the world.
 * Nothing here takes effect until register has run.
 */
package be.dalbevo.copainmods.estate;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceBlocks;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class SpawnProtection {
  /**
   * Pairs a loaded ledger with the server tick it was read on.
   */
  private record Snapshot(int tick, EstateState state) {}
  /**
   * WeakHashMap lets a stopped server be collected along with its snapshot.
   */
  private static final Map<MinecraftServer, Snapshot> CACHE = new WeakHashMap<>();

  /**
   * Loads through EstateService.state at most once per tick per server, so every check in the same
   * tick shares one object; a change made earlier in that tick is seen only after invalidate.
   */
  static EstateState state(MinecraftServer server) {
    Snapshot cached = CACHE.get(server);
    if (cached == null || cached.tick != server.getTickCount()) {
      cached = new Snapshot(server.getTickCount(), EstateService.state(server));
      CACHE.put(server, cached);
    }
    return cached.state;
  }
  /**
   * Dropping the entry makes the next state call reload, even within the same tick.
   */
  static void invalidate(MinecraftServer server) { CACHE.remove(server); }

  private static boolean managed(EstateState s, String world, BlockPos pos) {
    return s.protectedWorlds.contains(world)
      || s.properties.values().stream().anyMatch(p -> p.contains(world, pos.getX(), pos.getY(), pos.getZ()));
  }

  /**
   * True means cancel. A null or non-player actor, such as an entity placing a block, is always
   * refused in a managed spot. The clock is wall time in milliseconds, on the same scale as a
   * lease's until.
   */
  private static boolean deny(Level level, BlockPos pos, Entity actor) {
    if (level.isClientSide || !CopainMods.ready(level.getServer())) return false;
    EstateState s = state(level.getServer());
    String world = level.dimension().location().toString();
    if (!managed(s, world, pos)) return false;
    if (actor instanceof ServerPlayer p)
      return !p.hasPermissions(3) && !s.allowed(p.getStringUUID(), world, pos.getX(), pos.getY(), pos.getZ(), System.currentTimeMillis());
    return true;
  }

  public static void register() {
    // HIGHEST puts the cancellation in place before normal-priority listeners run; explosion uses
    // the default priority and edits the blast lists instead of cancelling.
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpawnProtection::breaking);
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpawnProtection::placing);
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpawnProtection::interact);
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpawnProtection::attack);
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpawnProtection::entityInteract);
    NeoForge.EVENT_BUS.addListener(SpawnProtection::explosion);
    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpawnProtection::damage);
  }

  private static void breaking(BlockEvent.BreakEvent e) {
    if (e.getLevel() instanceof Level l && deny(l, e.getPos(), e.getPlayer())) e.setCanceled(true);
  }
  private static void placing(BlockEvent.EntityPlaceEvent e) {
    if (e.getLevel() instanceof Level l && deny(l, e.getPos(), e.getEntity())) e.setCanceled(true);
  }
  private static void interact(PlayerInteractEvent.RightClickBlock e) {
    Level l = e.getLevel();
    BlockPos pos = e.getPos();
    // Property boards stay usable everywhere, so anyone can open an offer to buy or rent.
    if (l.getBlockState(pos).is(CommerceBlocks.PROPERTY_BOARD.get())) return;
    if (!deny(l, pos, e.getEntity())) return;
    EstateState s = state(l.getServer());
    String world = l.dimension().location().toString();
    // deny has already refused; this only decides whether the door-and-switch exception applies,
    // which covers protected-world ground outside properties.
    boolean privateProperty = s.properties.values().stream()
      .anyMatch(p -> p.contains(world, pos.getX(), pos.getY(), pos.getZ()));
    Block block = l.getBlockState(pos).getBlock();
    // Outside claimed properties, empty-handed use of doors and switches stays allowed.
    if (!privateProperty && e.getItemStack().isEmpty() && (block instanceof DoorBlock
        || block instanceof TrapDoorBlock || block instanceof ButtonBlock
        || block instanceof LeverBlock || block instanceof FenceGateBlock)) return;
    e.setCanceled(true);
  }
  private static void attack(AttackEntityEvent e) {
    // Checked at the target's block position, so protection follows where the target stands, not
    // where the attacker stands.
    if (deny(e.getTarget().level(), e.getTarget().blockPosition(), e.getEntity())) e.setCanceled(true);
  }
  private static void entityInteract(PlayerInteractEvent.EntityInteract e) {
    if (deny(e.getTarget().level(), e.getTarget().blockPosition(), e.getEntity())) e.setCanceled(true);
  }
  private static void explosion(ExplosionEvent.Detonate e) {
    Level l = e.getLevel();
    if (l.isClientSide || !CopainMods.ready(l.getServer())) return;
    EstateState s = state(l.getServer());
    String world = l.dimension().location().toString();
    // Blocks and entities in managed areas are removed from the blast while the rest of it
    // proceeds; operators and owners get no exemption here.
    e.getAffectedBlocks().removeIf(p -> managed(s, world, p));
    e.getAffectedEntities().removeIf(entity -> managed(s, world, entity.blockPosition()));
  }
  private static void damage(LivingIncomingDamageEvent e) {
    // Independent of properties: any damage except falling out of the world is cancelled for
    // players in a protected world, while other living entities still take it.
    if (e.getEntity() instanceof ServerPlayer p && CopainMods.ready(p.server)
        && state(p.server).protectedWorlds.contains(p.level().dimension().location().toString())
        && !e.getSource().is(DamageTypes.FELL_OUT_OF_WORLD))
      e.setCanceled(true);
  }
}
