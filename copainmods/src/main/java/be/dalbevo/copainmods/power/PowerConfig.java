/*
 * Declares the server options in order on one shared builder, then builds SPEC from them. Static
 * fields initialise top to bottom, so every define runs before the build. Other classes read the
 * current values with get(), for example ENABLED and MAX_CHUNKS.
 */
package be.dalbevo.copainmods.power;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server options of copainpower-server.toml. */
public final class PowerConfig {
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue ENABLED = B.comment("Simulation du réseau CopainPower.").define("network.enabled", true);
    /**
     * A cycle lasts 1 to 1200 ticks; device rates are counted in FE per cycle.
     */
    public static final ModConfigSpec.IntValue INTERVAL = B.comment("Ticks par cycle ; les débits des équipements sont des FE par cycle (1 = même unité que l’écran de l’équipement).").defineInRange("network.intervalTicks", 1, 1, 1200);
    public static final ModConfigSpec.IntValue MAX_NODES = B.defineInRange("network.maxDevicesPerDimension", 16_384, 1, 1_000_000);
    public static final ModConfigSpec.IntValue MAX_COMPONENT = B.comment("Au-delà, un circuit ou une ligne est hors service.").defineInRange("network.maxDevicesPerCircuit", 512, 1, 100_000);
    public static final ModConfigSpec.IntValue MAX_TRANSFERS = B.defineInRange("network.maxTransfersPerCycle", 256, 1, 100_000);
    /**
     * Basis points per hop: the default 10 is 0.1 %, and the maximum of 9999 keeps the loss below
     * 100 %.
     */
    public static final ModConfigSpec.IntValue LOSS = B.comment("Perte par saut en points de base (100 = 1 %).").defineInRange("network.lossPerHopBasisPoints", 10, 0, 9999);
    /**
     * The default of 3,600,000 follows from 1 kWh being 3.6 MJ, with 1 FE counted as 1 J.
     */
    public static final ModConfigSpec.IntValue FE_PER_KWH = B.comment("FE dans 1 kWh (3600000 : 1 FE = 1 J).").defineInRange("billing.fePerKwh", 3_600_000, 1, 1_000_000_000);
    /**
     * 0 keeps no chunks loaded. PowerChunks marks any owner who needs more than this as limited.
     */
    public static final ModConfigSpec.IntValue MAX_CHUNKS = B.comment("Chunks maintenus chargés par fournisseur pour ses équipements raccordés à une ligne (0 = aucun).").defineInRange("chunks.maxPerOwner", 16, 0, 1024);
    /**
     * Must stay last so that it includes every value defined above it.
     */
    public static final ModConfigSpec SPEC = B.build();

    private PowerConfig() {}
}
