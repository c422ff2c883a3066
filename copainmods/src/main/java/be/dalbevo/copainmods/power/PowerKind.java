/*
 * Lists the device kinds. Each kind has an id, a label, a role, a per-run transfer rate and a
 * buffer capacity, and the grid decides routing and supply by role.
 */
package be.dalbevo.copainmods.power;

public enum PowerKind {
    INJECTION_BASIC("power_injection_basic", "Station d’injection Basic", Role.INJECTION, 8000, 256_000),
    INJECTION_ADVANCED("power_injection_advanced", "Station d’injection Advanced", Role.INJECTION, 32000, 1_024_000),
    INJECTION_INDUSTRIAL("power_injection_industrial", "Station d’injection Industrial", Role.INJECTION, 128000, 4_096_000),
    INJECTION_ULTIMATE("power_injection_ultimate", "Station d’injection Ultimate", Role.INJECTION, 512000, 16_384_000),
    HOME("power_terminal_home", "Borne CopainPower Home", Role.TERMINAL, 4000, 128_000),
    PRO("power_terminal_pro", "Borne CopainPower Pro", Role.TERMINAL, 32000, 1_024_000),
    INDUSTRIAL("power_terminal_industrial", "Borne CopainPower Industrial", Role.TERMINAL, 256000, 8_192_000),
    CABLE("power_copper_cable", "Câble cuivre Basic", Role.CABLE, 8000, 0),
    HEAVY_CABLE("power_industrial_cable", "Câble industriel", Role.CABLE, 256000, 0),
    TRANSFORMER("power_transformer", "Transformateur de distribution", Role.TRANSFORMER, 128000, 0),
    BATTERY("power_battery", "Batterie résidentielle", Role.BATTERY, 16000, 8_000_000),
    METER("power_meter", "Compteur numérique", Role.METER, 128000, 0),
    BREAKER("power_breaker", "Disjoncteur principal", Role.BREAKER, 128000, 0),
    SMART_METER("power_smart_meter", "Compteur intelligent de bâtiment", Role.SMART_METER, 128000, 1_024_000);

    public enum Role { INJECTION, TERMINAL, CABLE, TRANSFORMER, BATTERY, METER, BREAKER, SMART_METER }
    /**
     * rate is the budget each live device gets at the start of a grid run, except smart meters,
     * which use their subscription; capacity is 0 for cables, transformers, meters and breakers.
     */
    public final String id, label; public final Role role; public final int rate; public final long capacity;
    PowerKind(String id, String label, Role role, int rate, long capacity) {
        this.id=id; this.label=label; this.role=role; this.rate=rate; this.capacity=capacity;
    }
    /**
     * Sources start the supply flood in the grid; batteries are both sources and sinks, but the
     * grid never moves energy from one battery to another.
     */
    public boolean source(){return role==Role.INJECTION||role==Role.BATTERY;}
    /**
     * Only these roles can be sink roles, so cables, transformers, meters and breakers only carry
     * energy.
     */
    public boolean sink(){return role==Role.TERMINAL||role==Role.BATTERY||role==Role.SMART_METER;}
}
