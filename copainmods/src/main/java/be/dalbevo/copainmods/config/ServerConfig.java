/*
 * Declares the server configuration spec: each static field registers one key, with its default
 * and allowed range, on a shared builder, and SPEC is built from everything registered before it.
 * The two factory methods read the current values each time they are called and package them into
 * the limit records used by the company and civic services, converting hour and day settings to
 * milliseconds on the way.
 */
package be.dalbevo.copainmods.config;

import be.dalbevo.copainmods.companies.CompanyService;
import be.dalbevo.copainmods.government.CivicService;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    /**
     * Shared by every field initializer below; static initializers run in textual order, so keys
     * are registered in the order they appear.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();
    /**
     * A builder comment attaches to the next defined value only, here companies.enabled, and not
     * to the keys that follow.
     */
    public static final ModConfigSpec.BooleanValue CREATION = B.comment("Autoriser la création de sociétés ; frais débités uniquement lors du commit réussi.").define("companies.enabled", true);
    public static final ModConfigSpec.LongValue CREATION_FEE = B.defineInRange("companies.creationFee", 250_000L, 0L, 1_000_000_000L);
    public static final ModConfigSpec.IntValue COMPANIES = B.defineInRange("companies.maxPerPlayer", 5, 1, 100);
    public static final ModConfigSpec.IntValue EMPLOYEES = B.defineInRange("companies.maxEmployees", 32, 1, 256);
    public static final ModConfigSpec.LongValue AMOUNT = B.defineInRange("contracts.maxAmount", 1_000_000_000L, 1L, 92_233_720_368_547_758L);
    public static final ModConfigSpec.IntValue OPERATIONS = B.comment("Arrêt des écritures à la limite; aucune suppression silencieuse d'audit.").defineInRange("storage.maxOperations", 10_000, 100, 100_000);
    public static final ModConfigSpec.BooleanValue EVO = B.define("integrations.evoeconomy", true);
    public static final ModConfigSpec.BooleanValue ESTATE = B.define("integrations.estatemod", true);
    public static final ModConfigSpec.IntValue NOMINATIONS_HOURS = B.defineInRange("elections.nominationsHours", 24, 1, 720);
    public static final ModConfigSpec.IntValue VOTING_HOURS = B.defineInRange("elections.votingHours", 48, 1, 720);
    public static final ModConfigSpec.IntValue TERM_DAYS = B.defineInRange("elections.termDays", 30, 1, 365);
    public static final ModConfigSpec.BooleanValue AUTO_CITIZENSHIP = B.define("identity.automaticCitizenship", true);
    public static final ModConfigSpec.IntValue HOMES = B.defineInRange("essentials.maxHomes", 3, 1, 100);
    public static final ModConfigSpec.IntValue TP_COOLDOWN = B.defineInRange("essentials.teleportCooldownSeconds", 30, 0, 3600);
    public static final ModConfigSpec.IntValue TP_WARMUP = B.defineInRange("essentials.teleportWarmupSeconds", 3, 0, 60);
    public static final ModConfigSpec.IntValue TP_EXPIRY = B.defineInRange("essentials.requestExpirySeconds", 60, 10, 600);
    public static final ModConfigSpec.BooleanValue SHORT_COMMANDS = B.define("essentials.shortAliases", true);
    public static final ModConfigSpec.BooleanValue WHITELIST = B.define("whitelist.enabled", false);
    public static final ModConfigSpec.IntValue WHITELIST_POLL = B.defineInRange("whitelist.recheckSeconds", 60, 30, 3600);
    public static final ModConfigSpec.IntValue WHITELIST_GRACE = B.defineInRange("whitelist.outageGraceSeconds", 300, 30, 3600);
    public static final ModConfigSpec.BooleanValue HUD_CUSTOMIZE = B.define("hud.allowCustomization", true);
    /**
     * The minimum is confined to 0.5–1.0 and the maximum to 1.0–2.0, so the two ranges meet at 1.0
     * and a valid minimum can never exceed a valid maximum.
     */
    public static final ModConfigSpec.DoubleValue HUD_MIN = B.defineInRange("hud.minScale", 0.65D, 0.5D, 1.0D);
    public static final ModConfigSpec.DoubleValue HUD_MAX = B.defineInRange("hud.maxScale", 1.5D, 1.0D, 2.0D);
    /**
     * An empty list is accepted; each entry must be an Integer from 0 to 5 inclusive, and entries
     * added through the config default to 0. Nothing here rejects duplicates or ties this list to
     * hud.allowedRows.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> HUD_ORDER = B.defineListAllowEmpty("hud.rowOrder", List.of(0, 1, 2, 3, 4, 5), () -> 0, v -> v instanceof Integer i && i >= 0 && i < 6);
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> HUD_ALLOWED = B.defineListAllowEmpty("hud.allowedRows", List.of(0, 1, 2, 3, 4, 5), () -> 0, v -> v instanceof Integer i && i >= 0 && i < 6);
    /**
     * Must stay after every define call, since the spec contains only what the builder holds when
     * build runs.
     */
    public static final ModConfigSpec SPEC = B.build();

    private ServerConfig() {}

    /**
     * Arguments follow the Limits constructor order: enabled flag, companies per player,
     * employees, maximum contract amount, operation cap. Values are read fresh on each call, so
     * later calls see reloaded config.
     */
    public static CompanyService.Limits limits() {
        return new CompanyService.Limits(CREATION.get(), COMPANIES.get(), EMPLOYEES.get(), AMOUNT.get(), OPERATIONS.get());
    }

    /**
     * The long literals force long arithmetic: the largest allowed term, 365 days, gives 365 ×
     * 86,400,000 = 31,536,000,000 ms, beyond int range; the default 24 nomination hours give
     * 86,400,000 ms and 48 voting hours give 172,800,000 ms.
     */
    public static CivicService.CivicLimits civicLimits() {
        return new CivicService.CivicLimits(NOMINATIONS_HOURS.get() * 3_600_000L, VOTING_HOURS.get() * 3_600_000L,
                TERM_DAYS.get() * 86_400_000L, AUTO_CITIZENSHIP.get());
    }
}
