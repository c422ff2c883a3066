/*
 * Decides whether an action is allowed from a global protection decision and five permission
 * layers. If protection is not ALLOW, the answer is false. Otherwise the layers are walked in a
 * fixed order, and if every layer abstains the action is refused.
 */
package be.dalbevo.copainmods.territories;

import java.util.List;
import java.util.Objects;

/** Couches évaluées dans l'ordre : la première qui se prononce décide ; une couche inconnue refuse. */
public final class TerritoryPermissions {
   private TerritoryPermissions() {
   }

   /**
    * The order is administrative, privateOwner, specific, municipality, publicRule, and ABSTAIN
    * passes to the next layer. For example, (ABSTAIN, ABSTAIN, ALLOW, DENY, DENY) gives true
    * because specific is reached before municipality. A null effectiveProtection gives false.
    */
   public static boolean mayAct(Decision effectiveProtection, TerritoryPermissions.Layers layers) {
      Objects.requireNonNull(layers);
      if (effectiveProtection != Decision.ALLOW) {
         return false;
      } else {
         for (Decision rule : List.of(
            layers.administrative(), layers.privateOwner(), layers.specific(), layers.municipality(), layers.publicRule()
         )) {
            if (rule == Decision.UNKNOWN || rule == Decision.DENY) {
               return false;
            }

            if (rule == Decision.ALLOW) {
               return true;
            }
         }

         return false;
      }
   }

   public static enum Decision {
      ALLOW,
      DENY,
      /**
       * The only value that lets evaluation go on to the next layer.
       */
      ABSTAIN,
      UNKNOWN;
   }

   public static record Layers(
      Decision administrative,
      Decision privateOwner,
      Decision specific,
      Decision municipality,
      Decision publicRule
   ) {
      /**
       * Nulls are rejected here, so the loop in mayAct only ever sees the four enum values.
       */
      public Layers {
         Objects.requireNonNull(administrative);
         Objects.requireNonNull(privateOwner);
         Objects.requireNonNull(specific);
         Objects.requireNonNull(municipality);
         Objects.requireNonNull(publicRule);
      }
   }
}
