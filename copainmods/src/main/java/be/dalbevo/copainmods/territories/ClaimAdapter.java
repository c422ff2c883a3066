/*
 * Defines the contract for reading and claiming chunk ownership, with a fallback implementation
 * for when no claim provider has been validated. Ownership pairs a status with the team protecting
 * the chunk, and its constructor rejects combinations that contradict each other.
 */
package be.dalbevo.copainmods.territories;

import java.util.UUID;

/** Façade des revendications de terrain. */
public interface ClaimAdapter {
   String diagnostic();

   boolean writable();

   Ownership inspect(ChunkKey chunk);

   void claim(UUID operationId, UUID actorId, UUID municipalityId, ChunkKey chunk);

   /**
    * The fallback reports itself as not writable and answers UNKNOWN with no team to every
    * inspection. Its claim throws with its own diagnostic text, so callers should check writable()
    * before claiming.
    */
   static ClaimAdapter unavailable() {
      return new ClaimAdapter() {
         @Override
         public String diagnostic() {
            return "FTB Chunks : adaptateur non validé, revendications indisponibles.";
         }

         @Override
         public boolean writable() {
            return false;
         }

         @Override
         public Ownership inspect(ChunkKey chunk) {
            return new Ownership(Status.UNKNOWN, null);
         }

         @Override
         public void claim(UUID operationId, UUID actorId, UUID municipalityId, ChunkKey chunk) {
            throw new IllegalStateException(this.diagnostic());
         }
      };
   }

   public static enum Status {
      FREE,
      CLAIMED,
      ADMINISTRATIVE,
      UNKNOWN;
   }

   /**
    * A null status is always rejected, while ADMINISTRATIVE and UNKNOWN accept a team or none.
    */
   public static record Ownership(Status status, UUID protectionTeam) {
      public Ownership {
         // Un terrain revendiqué exige une équipe, un terrain libre n'en a aucune.
         if (status == null || (status == ClaimAdapter.Status.CLAIMED && protectionTeam == null) || (status == ClaimAdapter.Status.FREE && protectionTeam != null)) {
            throw new IllegalArgumentException("Propriété incohérente.");
         }
      }
   }
}
