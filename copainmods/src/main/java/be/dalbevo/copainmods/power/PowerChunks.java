/*
 * Holds force-loaded chunk tickets for each supplier, with one Plan per server. changed marks the
 * plan dirty. tick rebuilds the plan only when it is dirty or the ENABLED or MAX_CHUNKS settings
 * have changed. A rebuild gathers the chunks of qualifying endpoints, caps each owner at the
 * limit, then releases and adds tickets by comparing against the previous plan. limited reports
 * which owners went over the cap, and close drops a server's plan.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.territories.ChunkKey;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/** Keeps the chunks of line-connected equipment loaded, within a per-supplier limit. */
public final class PowerChunks {
    // Saved tickets are dropped at load: the plan is rebuilt from the line registry on the first tick.
    public static final TicketController TICKETS = new TicketController(ResourceLocation.fromNamespaceAndPath("copainmods", "power"),
            (level, tickets) -> List.copyOf(tickets.getEntityTickets().keySet()).forEach(tickets::removeAllTickets));
    /**
     * dirty starts true and limit starts at -1, so the first tick always rebuilds the plan.
     */
    private static final class Plan {
        boolean dirty = true, enabled; int limit = -1;
        Map<UUID, Set<ChunkKey>> forced = new HashMap<>(); Set<UUID> limited = Set.of();
    }
    /**
     * The map is keyed by server instance identity, so each server object has its own plan.
     */
    private static final Map<MinecraftServer, Plan> PLANS = new IdentityHashMap<>();

    public static void changed(MinecraftServer server) { PLANS.computeIfAbsent(server, s -> new Plan()).dirty = true; }
    /**
     * Returns false before any plan exists for the server.
     */
    public static boolean limited(MinecraftServer server, UUID owner) { Plan plan = PLANS.get(server); return plan != null && plan.limited.contains(owner); }
    static void close(MinecraftServer server) { PLANS.remove(server); }

    static void tick(MinecraftServer server) {
        Plan plan = PLANS.computeIfAbsent(server, s -> new Plan());
        boolean enabled = PowerConfig.ENABLED.get(); int limit = PowerConfig.MAX_CHUNKS.get();
        if (!plan.dirty && plan.enabled == enabled && plan.limit == limit) return;
        plan.dirty = false; plan.enabled = enabled; plan.limit = limit;
        PowerLines data = PowerLines.get(server);
        Map<UUID, LinkedHashSet<ChunkKey>> wanted = new HashMap<>();
        // An endpoint qualifies only if it is enabled and at least one of its lines exists, is
        // enabled, and has the same owner. When the simulation is disabled, wanted stays empty and
        // every forced chunk is released below.
        if (enabled) data.endpoints().stream()
                .filter(e -> e.enabled() && e.lines().stream().map(data::find).anyMatch(l -> l != null && l.enabled() && l.owner().equals(e.owner())))
                .sorted(Comparator.comparingInt(e -> order(e.kind())))
                .forEach(e -> { BlockPos pos = BlockPos.of(e.pos());
                    // >> 4 turns a block coordinate into a chunk coordinate, rounding down; for
                    // example, x = -17 gives -2. The LinkedHashSet keeps the sorted first-seen
                    // order and merges duplicate chunks.
                    wanted.computeIfAbsent(e.owner(), o -> new LinkedHashSet<>()).add(new ChunkKey(e.dimension(), pos.getX() >> 4, pos.getZ() >> 4)); });
        Set<UUID> limited = new HashSet<>(); Map<UUID, Set<ChunkKey>> next = new HashMap<>();
        wanted.forEach((owner, chunks) -> {
            // For example, 20 chunks with a limit of 16 keeps the first 16 and marks the owner as
            // limited. With a limit of 0, any owner with a chunk is marked limited and keeps none.
            if (chunks.size() > limit) limited.add(owner);
            // Order no longer matters after the cap; only membership is compared from here on.
            next.put(owner, chunks.stream().limit(limit).collect(Collectors.toSet()));
        });
        // ChunkKey stores its dimension as a string, so the levels are indexed by the string form
        // of their resource location.
        Map<String, ServerLevel> levels = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) levels.put(level.dimension().location().toString(), level);
        // Releases chunks no longer wanted before adding new ones.
        plan.forced.forEach((owner, chunks) -> chunks.stream().filter(c -> !next.getOrDefault(owner, Set.of()).contains(c))
                .forEach(c -> force(levels, owner, c, false)));
        next.forEach((owner, chunks) -> chunks.stream().filter(c -> !plan.forced.getOrDefault(owner, Set.of()).contains(c))
                .forEach(c -> force(levels, owner, c, true)));
        plan.forced = next; plan.limited = Set.copyOf(limited);
    }
    /**
     * Chunks in a dimension with no loaded level are skipped. Tickets are held under the owner's
     * UUID with ticking enabled.
     */
    private static void force(Map<String, ServerLevel> levels, UUID owner, ChunkKey chunk, boolean add) {
        ServerLevel level = levels.get(chunk.dimension());
        if (level != null) TICKETS.forceChunk(level, owner, chunk.x(), chunk.z(), add, true);
    }
    // Injections first, then terminals, collective meters and building meters (PowerKind order).
    private static int order(String kind) {
        // Unknown kind names sort after every known kind.
        try { return PowerKind.valueOf(kind).ordinal(); } catch (IllegalArgumentException unknown) { return Integer.MAX_VALUE; }
    }

    private PowerChunks() {}
}
