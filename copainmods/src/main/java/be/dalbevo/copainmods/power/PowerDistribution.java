/*
 * Routes energy per server from injection devices to terminal devices over owned, enabled lines,
 * and reports each line's state. routes() builds a cached map from every reachable terminal to its
 * line's Supply (optional meter plus injections). run() walks that map each call, moves energy
 * with a trial and then a committed transfer, debits per-device and per-line budgets, and records
 * flows and saturation. stats() reads those flow and saturation maps into a per-tick snapshot, and
 * status() recomputes a simpler text directly from the devices. Every cache is a static identity
 * map keyed by the server: changed() drops the routing and stats caches, and close() drops all of
 * them.
 */
package be.dalbevo.copainmods.power;

import be.dalbevo.copainmods.power.energy.PowerBuffer;
import be.dalbevo.copainmods.power.energy.PowerFlowMeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Transportation occurs only between real injections and real consumers. */
public final class PowerDistribution {

    /** A source, a collective meter and an end consumer form one immutable route. */
    record Route(UUID line, PowerDevice source, PowerDevice meter, PowerDevice target) {
        /**
         * With no meter a route has two nodes, otherwise three; run() uses the size minus one as
         * the hop count for loss, and caps each transfer by every node's budget.
         */
        List<PowerDevice> nodes() {
            return meter == null ? List.of(source, target) : List.of(source, meter, target);
        }
    }

    /**
     * Per line, a flow meter fed by run() with the amounts actually received; stats() reads its
     * input at the overworld game time as the line rate.
     */
    private static final Map<MinecraftServer, Map<UUID, PowerFlowMeter>> FLOWS =
            new IdentityHashMap<>();

    /**
     * Lines marked by the last run() as having unmet demand while their line budget was exactly
     * used up.
     */
    private static final Map<MinecraftServer, Set<UUID>> SATURATED =
            new IdentityHashMap<>();

    /** Immutable snapshot of the line state produced by the last power tick. */
    public record Stats(String status, int rate, long available, long distributors, long meters) {}

    /**
     * Holds the stats of all lines together with the server tick they were built on; run(),
     * changed() and close() remove it.
     */
    private static final Map<MinecraftServer, Snapshot> STATS = new IdentityHashMap<>();

    private record Snapshot(long tick, Map<UUID, Stats> values) {}

    /** Builds all line states in one pass, cached per server tick. */
    public static Stats stats(MinecraftServer server, PowerLines.Line line) {
        Snapshot snapshot = STATS.get(server);
        // The snapshot is reused only within the same server tick, so repeated calls for many
        // lines cost one rebuild.
        if (snapshot == null || snapshot.tick() != server.getTickCount()) {
            PowerLines data = PowerLines.get(server);
            var grouped = new HashMap<UUID, List<PowerDevice>>();
            var counts = new HashMap<UUID, long[]>();
            for (PowerDevice d : PowerGrid.devices(server)) {
                if (!live(d)) {
                    continue;
                }
                for (UUID id : d.lines()) {
                    PowerLines.Line l = data.find(id);
                    // Only live devices owned by the line's owner are grouped, so a line with no
                    // such device gets no entry here.
                    if (l != null && l.owner().equals(d.owner())) {
                        grouped.computeIfAbsent(id, ignored -> new ArrayList<>()).add(d);
                    }
                }
            }
            for (PowerLines.Endpoint e : data.endpoints()) {
                for (UUID id : e.lines()) {
                    PowerLines.Line l = data.find(id);
                    if (l != null && l.owner().equals(e.owner())) {
                        // Index 0 counts HOME, PRO and INDUSTRIAL endpoints as distributors; index
                        // 1 counts SMART_METER endpoints.
                        long[] n = counts.computeIfAbsent(id, ignored -> new long[2]);
                        if (Set.of("HOME", "PRO", "INDUSTRIAL").contains(e.kind())) {
                            n[0]++;
                        }
                        if (e.kind().equals("SMART_METER")) {
                            n[1]++;
                        }
                    }
                }
            }
            var result = new HashMap<UUID, Stats>();
            for (var group : grouped.entrySet()) {
                // The lookup cannot be null here, because grouped only holds ids for which find()
                // succeeded.
                PowerLines.Line l = data.find(group.getKey());
                var nodes = group.getValue();
                long available = 0L; int sources = 0;
                for (PowerDevice d : nodes) {
                    if (d.kind.role == PowerKind.Role.INJECTION) {
                        available = PowerBuffer.addCounter(available, d.buffer.stored());
                        sources++;
                    }
                }
                var flow = FLOWS.getOrDefault(server, Map.of()).get(l.id());
                // A line that has never received energy in run() has no meter yet and reports a
                // rate of 0.
                int rate = flow == null ? 0 : flow.input(server.overworld().getGameTime());
                String state;
                // The checks run in the same order as the filters in routes(), so the first
                // failing condition names the reason a line carries no energy.
                if (!l.enabled()) state = "Coupée";
                else if (nodes.size() > PowerConfig.MAX_COMPONENT.get()) state = "Hors service · limite d’équipements";
                else if (sources == 0) state = "Hors service · aucune injection chargée";
                else if (l.meter() != null && nodes.stream().noneMatch(d ->
                        d.kind.role == PowerKind.Role.METER && l.meter().equals(d.deviceId())))
                    state = "Hors service · contrôle collectif absent";
                else state = SATURATED.getOrDefault(server, Set.of()).contains(l.id()) ? "Saturée"
                        : available == 0L && rate == 0
                        ? "En attente d’énergie" : "Active";
                // Available energy is capped by the line's rate, for example 5000 stored on a line
                // rated 1000 shows 1000; a cut line reports rate 0.
                long[] n = counts.getOrDefault(l.id(), new long[2]);
                result.put(l.id(), new Stats(state, l.enabled() ? rate : 0,
                        Math.min(available, l.rate()), n[0], n[1]));
            }
            snapshot = new Snapshot(server.getTickCount(), Map.copyOf(result));
            STATS.put(server, snapshot);
        }
        // A line with no live owned device falls back to counting its endpoints directly, and is
        // shown as cut or as waiting for a station.
        Stats n = snapshot.values().get(line.id());
        if (n != null) return n;
        long distributors = 0L, meters = 0L;
        for (PowerLines.Endpoint e : PowerLines.get(server).endpoints()) {
            if (e.owner().equals(line.owner()) && e.lines().contains(line.id())) {
                if (Set.of("HOME", "PRO", "INDUSTRIAL").contains(e.kind())) distributors++;
                if (e.kind().equals("SMART_METER")) meters++;
            }
        }
        return new Stats(line.enabled() ? "À raccorder · aucune station liée" : "Coupée",
                0, 0L, distributors, meters);
    }

    /** Immutable routing snapshot for one network and one server. */
    private record Supply(UUID line, PowerDevice meter, List<PowerDevice> sources) {}

    /**
     * Maps each routable terminal to its Supply; built lazily by routes() and kept until changed()
     * or close().
     */
    private static final Map<MinecraftServer, Map<PowerDevice, Supply>> CACHE =
            new IdentityHashMap<>();

    /**
     * Per-line rotation offset that run() advances once per call so targets and sources take turns
     * being served first.
     */
    private static final Map<MinecraftServer, Map<UUID, Integer>> CURSOR =
            new IdentityHashMap<>();

    /**
     * Cursors, flows and saturation survive a topology change; only the derived routing and stats
     * are rebuilt.
     */
    static void changed(MinecraftServer server) { CACHE.remove(server); STATS.remove(server); }

    static void close(MinecraftServer server) {
        CACHE.remove(server); STATS.remove(server); CURSOR.remove(server); FLOWS.remove(server);
        SATURATED.remove(server);
    }

    /**
     * The identity check on the block entity at the device's position excludes a device object
     * that is no longer the one placed in the world.
     */
    static boolean live(PowerDevice d) {
        return d.getLevel() instanceof ServerLevel l && !d.isRemoved() && d.enabled()
                && d.owner() != null && l.hasChunkAt(d.getBlockPos())
                && l.getBlockEntity(d.getBlockPos()) == d;
    }

    private static Map<PowerDevice, Supply> routes(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, s -> {
            var byLine = new HashMap<UUID, List<PowerDevice>>();
            var result = new LinkedHashMap<PowerDevice, Supply>();
            PowerLines data = PowerLines.get(s);
            for (PowerDevice d : PowerGrid.devices(s)) {
                if (!live(d)) continue;
                for (UUID line : d.lines()) {
                    // A device listed on several lines is added to each line's list.
                    byLine.computeIfAbsent(line, ignored -> new ArrayList<>()).add(d);
                }
            }
            for (var entry : byLine.entrySet()) {
                PowerLines.Line line = data.find(entry.getKey());
                if (line == null || !line.enabled()) continue;
                var nodes = entry.getValue().stream()
                        .filter(d -> line.owner().equals(d.owner())).toList();
                // The component limit counts owner-filtered nodes, so a line over the limit
                // carries nothing at all.
                if (nodes.size() > PowerConfig.MAX_COMPONENT.get()) continue;
                PowerDevice meter = null;
                if (line.meter() != null) {
                    meter = nodes.stream().filter(d -> d.kind.role == PowerKind.Role.METER
                                    && line.meter().equals(d.deviceId()))
                            .findFirst().orElse(null);
                    // A configured meter that is not live on the line removes the whole line from
                    // routing.
                    if (meter == null) continue;
                }
                var sources = nodes.stream().filter(d -> d.kind.role == PowerKind.Role.INJECTION)
                        .toList();
                if (sources.isEmpty()) continue;
                Supply supply = new Supply(line.id(), meter, sources);
                for (var target : nodes) {
                    // Only TERMINAL devices become keys; a terminal on several routable lines
                    // keeps the Supply of whichever line is processed last.
                    if (target.kind.role == PowerKind.Role.TERMINAL) result.put(target, supply);
                }
            }
            return result;
        });
    }

    /** A customer must have a real, loaded and operational active line. */
    public static boolean supplied(ServerLevel level, PowerDevice device) {
        // True only if routes() found a live, owned, enabled line with a source, and any
        // configured meter, for this terminal.
        return routes(level.getServer()).containsKey(device);
    }

    /** Readable status of a line. */
    public static String status(MinecraftServer server, PowerLines.Line line) {
        if (!line.enabled()) return "Coupée";
        // Unlike stats(), this recounts live owned devices on every call and uses no cache.
        long endpoints = PowerGrid.devices(server).stream()
                .filter(d -> live(d) && line.owner().equals(d.owner())
                        && d.lines().contains(line.id())).count();
        if (endpoints > PowerConfig.MAX_COMPONENT.get()) {
            return "Trop d’équipements chargés : " + endpoints;
        }
        long sources = PowerGrid.devices(server).stream()
                .filter(d -> live(d) && d.kind.role == PowerKind.Role.INJECTION
                        && line.owner().equals(d.owner()) && d.lines().contains(line.id())).count();
        if (sources == 0L) return "Aucune injection chargée";
        if (line.meter() != null && PowerGrid.devices(server).stream().noneMatch(d ->
                live(d) && line.owner().equals(d.owner()) && d.kind.role == PowerKind.Role.METER
                        && d.lines().contains(line.id()) && line.meter().equals(d.deviceId()))) {
            return "Compteur absent ou coupé";
        }
        return "En service · " + sources + " injection(s)";
    }

    /** Moves energy from injections to consumers along every routed line, round-robin. */
    static void run(MinecraftServer server, Map<PowerDevice, Integer> budgets) {
        // Clearing the snapshot makes the next stats() call see this run's flows and saturation.
        STATS.remove(server);
        var routes = routes(server);
        var needs = new LinkedHashMap<UUID, List<PowerDevice>>();
        for (PowerDevice target : routes.keySet()) {
            needs.computeIfAbsent(routes.get(target).line(), ignored -> new ArrayList<>())
                    .add(target);
        }
        var lineBudget = new HashMap<UUID, Integer>();
        var lineDemand = new HashMap<UUID, Long>();
        var lineDelivered = new HashMap<UUID, Long>();
        var transfers = new HashMap<UUID, Integer>();
        Map<UUID, Integer> cursors = CURSOR.computeIfAbsent(server, ignored -> new HashMap<>());
        // Cursors of lines that no longer have targets are dropped.
        cursors.keySet().retainAll(needs.keySet());
        for (var entry : needs.entrySet()) {
            int cursor = cursors.getOrDefault(entry.getKey(), 0);
            var targets = entry.getValue();
            for (int i = 0; i < targets.size(); i++) {
            // Targets start at the cursor: with cursor 2 and three targets the order is 2, 0, 1;
            // floorMod keeps the index valid even if the counter wraps negative.
            PowerDevice target = targets.get(Math.floorMod(i + cursor, targets.size()));
            // Targets refused by billing add no demand and receive nothing.
            if (!PowerBilling.permitted(target)) continue;
            int customerBudget = target.subscription();
            Supply supply = routes.get(target);
            // Demand is the free space capped by the subscription: capacity 1000, stored 700 and
            // subscription 200 give 200.
            lineDemand.merge(supply.line(), Math.min(
                    target.buffer.capacity() - target.buffer.stored(), customerBudget), Long::sum);
            var sources = supply.sources();
            for (int j = 0; j < sources.size(); j++) {
                Route route = new Route(supply.line(), sources.get(Math.floorMod(j + cursor, sources.size())),
                        supply.meter(), target);
                PowerLines.Line line = PowerLines.get(server).find(route.line());
                // Every attempted route counts as a transfer even if nothing moves; once a line
                // exceeds MAX_TRANSFERS, each later source loop on that line breaks at once.
                if (line == null || !line.enabled()
                        || transfers.merge(line.id(), 1, Integer::sum) > PowerConfig.MAX_TRANSFERS.get()) {
                    break;
                }
                // The line budget starts at the line rate on first use and is shared by all
                // targets of that line in this call.
                int maximum = Math.min(customerBudget,
                        lineBudget.computeIfAbsent(line.id(), ignored -> line.rate()));
                for (PowerDevice d : route.nodes()) {
                    // A node missing from budgets counts as 0, which blocks the route.
                    maximum = Math.min(maximum, budgets.getOrDefault(d, 0));
                }
                long sourceTime = route.source().getLevel().getGameTime();
                long targetTime = target.getLevel().getGameTime();
                // The call with true only sizes the transfer; the calls with false below perform
                // it and must return the same amounts.
                int extracted = route.source().buffer.extract(maximum, true, sourceTime);
                // Loss is in basis points per hop: with a meter and LOSS 100 it is 200; the cap of
                // 9999 keeps the divisor below positive.
                int lossBps = Math.min(9999,
                        (route.nodes().size() - 1) * PowerConfig.LOSS.get());
                // With extracted 1000 and loss 200, the target is offered 1000 × 9800 / 10000 =
                // 980.
                int received = target.buffer.receive(
                        (int) (extracted * (10000L - lossBps) / 10000L), true, targetTime);
                if (received > 0) {
                    // The debit is the rounded-up amount of source energy needed for what was
                    // received: received 979 with loss 200 gives 9799799 / 9800 = 999, never more
                    // than extracted.
                    int debit = (int) Math.min(extracted,
                            (received * 10000L + (9999L - lossBps)) / (10000 - lossBps));
                    if (route.source().buffer.extract(debit, false, sourceTime) != debit
                            || target.buffer.receive(received, false, targetTime) != received) {
                        // A committed transfer differing from its trial means the buffers changed
                        // between the two calls, so the run is aborted.
                        throw new IllegalStateException("Réservation FE de ligne incohérente");
                    }
                    route.source().countNetworkOutput(debit);
                    target.countNetworkInput(received);
                    for (PowerDevice d : route.nodes()) {
                        budgets.put(d, budgets.get(d) - debit);
                        // Every node on the route counts the received energy as transported, but
                        // only the source counts the loss, debit minus received.
                        d.countTransport(received, d == route.source() ? debit - received : 0L);
                    }
                    lineBudget.compute(line.id(), (ignored, value) -> value - debit);
                    // Later sources for this target can only deliver what remains of its
                    // subscription.
                    customerBudget -= debit;
                    FLOWS.computeIfAbsent(server, ignored -> new HashMap<>())
                            .computeIfAbsent(line.id(), ignored -> new PowerFlowMeter())
                            .record(server.overworld().getGameTime(), received, 0L, 0L);
                    lineDelivered.merge(line.id(), (long) received, Long::sum);
                }
            }
            }
            // The cursor advances once per line per call, whatever was delivered.
            cursors.put(entry.getKey(), cursor + 1);
        }
        var saturated = new HashSet<UUID>();
        for (var e : lineDemand.entrySet()) {
            // A line is saturated only when its demand was not met and its budget reached exactly
            // 0; a line never budgeted defaults to 1 and is not marked.
            if (e.getValue() > lineDelivered.getOrDefault(e.getKey(), 0L)
                    && lineBudget.getOrDefault(e.getKey(), 1) == 0) {
                saturated.add(e.getKey());
            }
        }
        SATURATED.put(server, Set.copyOf(saturated));
        var flows = FLOWS.get(server);
        if (flows != null) {
            // Flow meters of lines that no longer exist are discarded so they do not accumulate.
            flows.keySet().removeIf(id -> PowerLines.get(server).find(id) == null);
        }
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private PowerDistribution() {}
}
