/*
 * Declares the nations server config on one shared builder, including one block of progression
 * values per civilization tier seeded from ProgressionPolicy.defaults. The static block runs after
 * the field definitions, so SPEC is built with every key. policy() later reads all tier values
 * into a fresh ProgressionPolicy.
 */
package be.dalbevo.copainmods.nations;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NationsConfig {
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue DATABASE_ENABLED = B.define("database.enabled", false);
    public static final ModConfigSpec.IntValue DATABASE_QUEUE = B.defineInRange("database.queueCapacity", 64, 1, 1024);
    /**
     * Compared for exact equality with each request's fee during foundation preflight, so changing
     * it makes every outstanding quote stale.
     */
    public static final ModConfigSpec.LongValue FOUNDATION_FEE = B.defineInRange("foundation.fee", 5000L, 0L, 1_000_000_000L);
    /**
     * Radius in blocks that the foundation claim filter passes to TerritoryReservations on every
     * claim check. 0 is allowed.
     */
    public static final ModConfigSpec.IntValue SPAWN_RESERVATION = B.defineInRange(
        "territories.spawnReservationRadiusBlocks", 64, 0, 100_000
    );
    public static final ModConfigSpec.IntValue ACTIVE_DAYS = B.defineInRange("citizens.activityWindowDays", 30, 7, 365);
    public static final ModConfigSpec.IntValue GRACE_DAYS = B.defineInRange("progression.graceDays", 30, 1, 365);
    public static final ModConfigSpec.LongValue CHUNK_PRICE = B.defineInRange("territories.chunkPrice", 1_000L, 0L, 1_000_000_000L);
    private static final Map<CivilizationTier, Values> VALUES = new EnumMap<>(CivilizationTier.class);
    public static final ModConfigSpec SPEC;

    static {
        ProgressionPolicy defaults = ProgressionPolicy.defaults();
        for (CivilizationTier tier : CivilizationTier.values()) {
            // A tier's keys are nested under tiers and then tier.name(). The pop(2) below leaves
            // both levels, so the next tier starts again from the top.
            var r = defaults.rule(tier); B.push("tiers").push(tier.name());
            VALUES.put(tier, new Values(
                B.defineInRange("population", r.population(), 1, 1_000),
                B.defineInRange("chunks", r.chunks(), 1, 100_000),
                B.defineInRange("plots", r.plots(), 0, 100_000),
                B.defineInRange("residentialPlots", r.residentialPlots(), 0, 100_000),
                B.defineInRange("infrastructures", r.infrastructures(), 0, 10_000),
                B.defineInRange("municipalities", r.municipalities(), 1, 1_000),
                B.defineInRange("treasuryReserve", r.treasury(), 0L, 1_000_000_000L),
                B.defineInRange("fee", r.fee(), 0L, 1_000_000_000L),
                B.defineInRange("claimLimit", r.claimLimit(), 1, 100_000),
                B.define("centre", r.centre()), B.define("townHall", r.townHall()),
                B.define("government", r.government()), B.define("constitution", r.constitution())
            ));
            B.pop(2);
        }
        SPEC = B.build();
    }

    /**
     * Holds one tier's live config handles. Some field names differ from their keys: capacity is
     * claimLimit, reserve is treasuryReserve and residential is residentialPlots.
     */
    private record Values(ModConfigSpec.IntValue population, ModConfigSpec.IntValue chunks,
        ModConfigSpec.IntValue plots, ModConfigSpec.IntValue residential, ModConfigSpec.IntValue infrastructure,
        ModConfigSpec.IntValue municipalities, ModConfigSpec.LongValue reserve, ModConfigSpec.LongValue fee,
        ModConfigSpec.IntValue capacity, ModConfigSpec.BooleanValue centre, ModConfigSpec.BooleanValue hall,
        ModConfigSpec.BooleanValue government, ModConfigSpec.BooleanValue constitution) {
        /**
         * Reads the current values each time, so a reloaded config shows up in the next rule.
         */
        ProgressionPolicy.Rule rule() {
            return new ProgressionPolicy.Rule(population.get(), chunks.get(), plots.get(),
                residential.get(), infrastructure.get(), municipalities.get(), reserve.get(), fee.get(),
                capacity.get(), centre.get(), hall.get(), government.get(), constitution.get());
        }
    }
    private NationsConfig() {}
    /**
     * Builds a new policy from the current values on every call. The admin diagnostic calls it
     * inside a handler for IllegalArgumentException.
     */
    public static ProgressionPolicy policy() {
        var rules = new EnumMap<CivilizationTier, ProgressionPolicy.Rule>(CivilizationTier.class);
        VALUES.forEach((tier, values) -> rules.put(tier, values.rule()));
        return new ProgressionPolicy(rules);
    }
}
