/*
 * Civilization tiers in order from settlement up to great power, each holding the French display
 * label that label() returns.
 */
package be.dalbevo.copainmods.nations;

/** Administrative tier of a civilization. */
public enum CivilizationTier {
    SETTLEMENT("Implantation"), VILLAGE("Village"), CITY("Ville"), CITY_STATE("Cité-État"),
    NATION("Nation"), COUNTRY("Pays souverain"), GREAT_POWER("Grande puissance");
    private final String label;
    CivilizationTier(String label) { this.label = label; }
    public String label() { return label; }
}
