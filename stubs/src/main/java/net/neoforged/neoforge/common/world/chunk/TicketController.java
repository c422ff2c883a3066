// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketController: only what CopainMods uses.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Chunks a mod keeps loaded, per level and per owner (a block position or an entity UUID). */
public final class TicketController {
    static final Map<ResourceLocation, TicketController> REGISTERED = new LinkedHashMap<>();
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, TicketSet>> blockTickets = new WeakHashMap<>();
    private final Map<ServerLevel, Map<UUID, TicketSet>> entityTickets = new WeakHashMap<>();

    public TicketController(ResourceLocation id) { this(id, null); }

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() { return id; }
    public LoadingValidationCallback callback() { return callback; }

    /**
     * Forcing only records the owner's packed chunk in memory; NeoForge adds a real ticket that
     * keeps the chunk loaded and saves it with the level, while this stub loads and saves nothing.
     */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(blockTickets.computeIfAbsent(level, l -> new HashMap<>()), owner.immutable(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(entityTickets.computeIfAbsent(level, l -> new HashMap<>()), owner, chunkX, chunkZ, add, ticking);
    }

    private <O> boolean force(Map<O, TicketSet> tickets, O owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!REGISTERED.containsKey(id)) throw new IllegalArgumentException("Controller with ID " + id + " is not registered!");
        long chunk = (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
        TicketSet set = tickets.computeIfAbsent(owner, o -> new TicketSet());
        boolean changed = add ? set.get(ticking).add(chunk) : set.get(ticking).remove(chunk);
        if (set.isEmpty()) tickets.remove(owner);
        return changed;
    }

    /** What the loader does when a level loads: each controller's callback reviews the tickets it holds there. */
    public static void validateTickets(ServerLevel level) {
        for (TicketController controller : REGISTERED.values()) {
            if (controller.callback == null) continue;
            controller.callback.validateTickets(level, new TicketHelper(controller.blockTickets.computeIfAbsent(level, l -> new HashMap<>()),
                    controller.entityTickets.computeIfAbsent(level, l -> new HashMap<>())));
        }
    }
}
