/*
 * Compares the team a territory expects with the ownership actually observed, and picks a status
 * with a fixed label and a fixed color for display. UNCLAIMED and ADMINISTRATIVE share the same
 * color value.
 */
package be.dalbevo.copainmods.territories;

import java.util.UUID;

public enum TerritoryStatus {
   CONFIRMED("Équipe FTB confirmée", -8986451),
   UNCLAIMED("Terrain déclaimé dans FTB", -19866),
   CHANGED("Équipe FTB différente", -31107),
   ADMINISTRATIVE("Protection administrative FTB", -19866),
   UNKNOWN("Protection non vérifiable", -5127217);

   private final String label;
   private final int color;

   private TerritoryStatus(String label, int color) {
      this.label = label;
      this.color = color;
   }

   public String label() {
      return this.label;
   }

   public int color() {
      return this.color;
   }

   /**
    * A null expected team or a null ownership gives UNKNOWN. For CLAIMED, a missing team gives
    * UNKNOWN, a matching team gives CONFIRMED, and any other team gives CHANGED.
    */
   public static TerritoryStatus compare(UUID expected, ClaimAdapter.Ownership actual) {
      if (expected != null && actual != null) {
         return switch (actual.status()) {
            case UNKNOWN -> UNKNOWN;
            case FREE -> UNCLAIMED;
            case ADMINISTRATIVE -> ADMINISTRATIVE;
            case CLAIMED -> actual.protectionTeam() == null ? UNKNOWN : (expected.equals(actual.protectionTeam()) ? CONFIRMED : CHANGED);
         };
      } else {
         return UNKNOWN;
      }
   }
}
