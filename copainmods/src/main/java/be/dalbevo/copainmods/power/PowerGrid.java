/*
 * Tracks the loaded power devices of each server level by position and groups them into circuits
 * of live devices that touch face to face and have the same owner. It moves energy along shortest
 * paths from sources to sinks within each circuit. loaded, unloaded and changed only mark a grid
 * dirty; every query or run rebuilds the circuits and the supplied set first if needed. tick
 * drives the work: it ticks chunks, re-registers devices with PowerLines every 100 ticks, then
 * runs every level's grid with one shared budget map that PowerDistribution.run receives
 * afterwards.
 */
package be.dalbevo.copainmods.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Per-level device graph; each connected component is balanced independently. */
public final class PowerGrid {
    /**
     * Keyed by level identity; a level gets its grid the first time a device loads in it, and
     * close removes every level of a stopping server.
     */
    private static final Map<ServerLevel, PowerGrid> LEVELS = new IdentityHashMap<>();
    /**
     * Insertion order fixes the order in which rebuild finds circuits, and so the order of sources
     * tried in run.
     */
    private final Map<BlockPos, PowerDevice> nodes = new LinkedHashMap<>();
    /**
     * Oversized circuits are left out, so their devices get no transfers and never count as
     * supplied.
     */
    private List<List<PowerDevice>> components = List.of();
    private boolean dirty = true;
    /**
     * Rotates which sink is served first, so a circuit cut short by MAX_TRANSFERS favours a
     * different sink each run; with 3 sinks and cursor 4, j=0 picks index 1.
     */
    private int cursor;
    /**
     * Devices reachable from a source without passing through a terminal or smart meter.
     */
    private Set<PowerDevice> supplied = Set.of();

    public static List<PowerDevice> devices(MinecraftServer server) {
        return LEVELS.entrySet().stream().filter(e -> e.getKey().getServer() == server)
                .flatMap(e -> e.getValue().nodes.values().stream()).toList();
    }
    /**
     * Past MAX_NODES the device is not tracked by the grid, but PowerLines and PowerDistribution
     * are still told about it; the key is made immutable because a mutable position could change
     * after insertion.
     */
    public static void loaded(ServerLevel level, PowerDevice node) {
        PowerLines.get(level.getServer()).remember(node);
        PowerDistribution.changed(level.getServer());
        PowerGrid grid = LEVELS.computeIfAbsent(level, l -> new PowerGrid());
        if (grid.nodes.size() < PowerConfig.MAX_NODES.get()) {
            grid.nodes.put(node.getBlockPos().immutable(), node);
            grid.dirty = true;
        }
    }
    public static void unloaded(ServerLevel level, PowerDevice node) {
        PowerLines.get(level.getServer()).remember(node);
        PowerDistribution.changed(level.getServer());
        var g = LEVELS.get(level);
        // Removes only if this exact device is mapped there, so a replacement already loaded at
        // the same position stays.
        if (g != null && g.nodes.remove(node.getBlockPos(), node)) g.dirty = true;
    }
    public static void changed(ServerLevel level) {
        PowerDistribution.changed(level.getServer());
        var g = LEVELS.get(level);
        if (g != null) g.dirty = true;
    }
    /**
     * Smart meters are checked through their lines, and terminals with lines through
     * PowerDistribution; every other device uses the cached supplied set.
     */
    public static boolean supplied(ServerLevel level, PowerDevice device) {
        if (device.kind.role == PowerKind.Role.SMART_METER) return localSupply(level, device);
        if (device.kind.role == PowerKind.Role.TERMINAL && !device.lines().isEmpty())
            return PowerDistribution.supplied(level, device);
        var g = LEVELS.get(level);
        if (g == null) return false;
        if (g.dirty) g.rebuild(level);
        return g.supplied.contains(device);
    }
    public static void close(MinecraftServer server) {
        PowerChunks.close(server);
        PowerDistribution.close(server);
        LEVELS.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * A device counts only if it is not removed, enabled, owned, in a loaded chunk, and still the
     * block entity at its position.
     */
    private boolean live(ServerLevel level, PowerDevice node) {
        return !node.isRemoved() && node.enabled() && node.owner() != null
                && level.hasChunkAt(node.getBlockPos()) && level.getBlockEntity(node.getBlockPos()) == node;
    }
    /**
     * Checks all six faces; tracked neighbours with another owner or not live are not connected.
     */
    private List<PowerDevice> adjacent(ServerLevel level, PowerDevice node) {
        ArrayList<PowerDevice> result = new ArrayList<>(6);
        for (Direction side : Direction.values()) {
            PowerDevice other = nodes.get(node.getBlockPos().relative(side));
            if (other != null && live(level, other) && other.owner().equals(node.owner())) result.add(other);
        }
        return result;
    }

    /**
     * The first pass finds circuits by breadth-first search; the second floods supply outward from
     * sources inside each kept circuit.
     */
    private void rebuild(ServerLevel level) {
        HashSet<PowerDevice> seen = new HashSet<>();
        ArrayList<List<PowerDevice>> rebuilt = new ArrayList<>();
        for (PowerDevice node : nodes.values()) {
            if (!live(level, node) || !seen.add(node)) continue;
            ArrayDeque<PowerDevice> queue = new ArrayDeque<>(); ArrayList<PowerDevice> circuit = new ArrayList<>();
            queue.add(node); boolean oversized = false;
            while (!queue.isEmpty()) {
                PowerDevice current = queue.remove(); circuit.add(current);
                // The search keeps going after the cap so every member is marked seen and none of
                // them starts another circuit.
                if (circuit.size() > PowerConfig.MAX_COMPONENT.get()) oversized = true;
                for (PowerDevice other : adjacent(level, current)) if (seen.add(other)) queue.add(other);
            }
            if (!oversized) rebuilt.add(List.copyOf(circuit));
        }
        components = List.copyOf(rebuilt);
        HashSet<PowerDevice> connected = new HashSet<>();
        for (List<PowerDevice> circuit : components) {
            ArrayDeque<PowerDevice> queue = new ArrayDeque<>();
            for (PowerDevice node : circuit) if (node.kind.source() && connected.add(node)) queue.add(node);
            while (!queue.isEmpty()) {
                PowerDevice node = queue.remove();
                // Terminals and smart meters receive supply but do not pass it on; batteries do
                // pass it on.
                if (node.kind.role == PowerKind.Role.TERMINAL || node.kind.role == PowerKind.Role.SMART_METER) continue;
                for (PowerDevice other : adjacent(level, node))
                    if (connected.add(other)) queue.add(other);
            }
        }
        supplied = Set.copyOf(connected);
        dirty = false;
    }
    /**
     * Breadth-first search gives a shortest route limited to allowed devices. Terminals, batteries
     * and smart meters other than the start are dead ends, so energy is never routed through them.
     * An empty list means no route.
     */
    private List<PowerDevice> path(ServerLevel level, PowerDevice from, PowerDevice to, Set<PowerDevice> allowed) {
        IdentityHashMap<PowerDevice, PowerDevice> previous = new IdentityHashMap<>();
        ArrayDeque<PowerDevice> queue = new ArrayDeque<>(); queue.add(from); previous.put(from, null);
        while (!queue.isEmpty()) {
            PowerDevice n = queue.remove();
            if (n == to) {
                ArrayList<PowerDevice> pathNodes=new ArrayList<>();
                // Walks the predecessor links back from the target; from maps to null, so the list
                // runs target first and ends with the source.
                for (PowerDevice p=to;p!=null;p=previous.get(p)) pathNodes.add(p);
                return pathNodes;
            }
            if (n != from && (n.kind.role == PowerKind.Role.TERMINAL || n.kind.role == PowerKind.Role.BATTERY
                    || n.kind.role == PowerKind.Role.SMART_METER))
                continue;
            for (PowerDevice other : adjacent(level, n)) if (allowed.contains(other) && !previous.containsKey(other)) {
                previous.put(other,n); queue.add(other);
            }
        }
        return List.of();
    }
    /**
     * A smart meter is supplied only if it has lines and is live for PowerDistribution, and some
     * live distribution device in its circuit shares a line with it, is itself supplied, and has a
     * route to it.
     */
    private static boolean localSupply(ServerLevel level, PowerDevice target) {
        if (target.lines().isEmpty() || !PowerDistribution.live(target)) return false;
        PowerGrid grid=LEVELS.get(level); if(grid==null)return false;
        if(grid.dirty)grid.rebuild(level);
        for(List<PowerDevice>component:grid.components)if(component.contains(target)){
            HashSet<PowerDevice>allowed=new HashSet<>(component);
            for(PowerDevice source:component)if(source.distribution()&&grid.live(level,source)
                    &&!Collections.disjoint(source.lines(),target.lines())&&PowerDistribution.supplied(level,source)
                    &&!grid.path(level,source,target,allowed).isEmpty())return true;
        }
        return false;
    }

    /**
     * Returns the smart meters in the distributor's circuit that share a line with it and can be
     * reached; the result is empty if the distributor is in no kept circuit.
     */
    public static List<PowerDevice> localMeters(ServerLevel level, PowerDevice distributor) {
        PowerGrid grid=LEVELS.get(level); if(grid==null)return List.of();
        if(grid.dirty)grid.rebuild(level);
        for(List<PowerDevice>circuit:grid.components)if(circuit.contains(distributor)){
            HashSet<PowerDevice>allowed=new HashSet<>(circuit);
            return circuit.stream().filter(d->d.kind.role==PowerKind.Role.SMART_METER
                    &&!Collections.disjoint(d.lines(),distributor.lines())
                    &&!grid.path(level,distributor,d,allowed).isEmpty()).toList();
        }
        return List.of();
    }

    /**
     * For each circuit, every live device first gets a fresh budget: its rate, or its subscription
     * for a smart meter. Each sink is then offered energy by each source in turn.
     */
    private void run(ServerLevel level, Map<PowerDevice, Integer> budgets) {
        if (dirty) rebuild(level);
        long now = level.getGameTime();
        // Lets the attempt cap drop the rest of this circuit and move on to the next.
        transfers: for (List<PowerDevice> circuit : components) {
            for (PowerDevice n : circuit) if (live(level, n)) {
                n.exchangeExternal();
                budgets.put(n, n.kind.role==PowerKind.Role.SMART_METER?n.subscription():n.kind.rate);
            }
            List<PowerDevice> sources = circuit.stream()
                    .filter(n -> n.networkSource() && live(level, n)
                            && (!n.distribution() || PowerDistribution.supplied(level, n))).toList();
            List<PowerDevice> sinks = circuit.stream()
                    .filter(n -> n.networkSink() && live(level, n)
                            && (n.kind.role != PowerKind.Role.TERMINAL || n.lines().isEmpty())).toList();
            HashSet<PowerDevice> allowed = new HashSet<>(circuit);
            // The attempt count restarts for each circuit, and skipped or routeless pairs still
            // count.
            int attempts = 0;
            for (int j = 0; j < sinks.size(); j++) {
                PowerDevice target = sinks.get(Math.floorMod(j + cursor, sinks.size()));
                for (PowerDevice source : sources) {
                    attempts++; if (attempts > PowerConfig.MAX_TRANSFERS.get()) continue transfers;
                    // Skipped pairs: a device with itself, battery to battery, a smart meter
                    // unless the source is a distribution device that shares a line and billing
                    // permits it, and any other target fed by a distribution device.
                    if (source == target || source.kind.role == PowerKind.Role.BATTERY
                            && target.kind.role == PowerKind.Role.BATTERY
                            || (target.kind.role == PowerKind.Role.SMART_METER
                                    ? !source.distribution() || Collections.disjoint(source.lines(), target.lines())
                                            || !PowerBilling.permitted(target)
                                    : source.distribution())) continue;
                    List<PowerDevice> route = path(level, source, target, allowed); if (route.isEmpty()) continue;
                    int maximum = Integer.MAX_VALUE;
                    // The smallest remaining budget along the route limits the transfer; a device
                    // with no entry gives 0.
                    for (PowerDevice node : route) maximum = Math.min(maximum, budgets.getOrDefault(node, 0));
                    // A simulated extract first, to learn how much the source can give before
                    // anything moves.
                    int extracted = source.buffer.extract(maximum, true, now);
                    // Loss is in basis points per hop, capped at 9999 so the divisor below stays
                    // positive; a 3-device route with LOSS 50 loses 100, so 1000 extracted leaves
                    // 990 usable.
                    int lossBps = Math.min(9999, (route.size() - 1) * PowerConfig.LOSS.get());
                    int usable = (int) ((long) extracted * (10000 - lossBps) / 10000L);
                    int received = target.buffer.receive(usable, true, now); if (received == 0) continue;
                    // smallest debit that still covers the received amount after line loss
                    int debit = (int) Math.min(extracted,
                            (received * 10000L + (10000 - lossBps) - 1L) / (10000 - lossBps));
                    // With received 990 and lossBps 100, debit is (9,900,000 + 9,899) / 9900 =
                    // 1000, so loss is 10.
                    int loss = debit - received;
                    // The real transfers must match the simulation; any difference throws instead
                    // of creating or losing energy.
                    if (source.buffer.extract(debit, false, now) != debit) throw new IllegalStateException("Source FE modifiée pendant transfert");
                    if (target.buffer.receive(received, false, now) != received) throw new IllegalStateException("Destination FE modifiée pendant transfert");
                    source.countNetworkOutput(debit); target.countNetworkInput(received);
                    for (PowerDevice node : route) {
                        // Every device on the route, source and target included, spends the full
                        // debit from its budget; route devices are live members of this circuit,
                        // so each already has an entry.
                        budgets.put(node, budgets.get(node) - debit);
                        // Only the source records the line loss.
                        node.countTransport(received, node == source ? loss : 0);
                    }
                }
            }
        }
        // Advances once per run, not once per circuit.
        cursor++;
    }

    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer(); PowerChunks.tick(server);
        // Every 100 server ticks all tracked devices are registered with PowerLines again.
        if (server.getTickCount()%100==0) for (PowerDevice d : devices(server)) PowerLines.get(server).remember(d);
        // Transfers run only when enabled, and only on ticks where the overworld's game time is a
        // multiple of INTERVAL.
        if (!PowerConfig.ENABLED.get() || server.overworld().getGameTime() % PowerConfig.INTERVAL.get() != 0) return;
        // The budgets are shared by all levels and then handed to PowerDistribution.run, which
        // sees what each device has left.
        IdentityHashMap<PowerDevice, Integer> budgets = new IdentityHashMap<>();
        for (ServerLevel level : server.getAllLevels()) { var g = LEVELS.get(level); if (g != null) g.run(level, budgets); }
        PowerDistribution.run(server, budgets);
    }
}
