package be.dalbevo.copainmods.territories;

/** One chunk position in one dimension, as stored by Nations and compared with FTB Chunks. */
public record ChunkKey(String dimension, int x, int z) {
   /**
    * Rejects null or non-namespaced dimensions and chunks beyond ±1 875 000 (30 000 000 blocks /
    * 16).
    */
   public ChunkKey {
      if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
         || Math.abs(x) > 1_875_000 || Math.abs(z) > 1_875_000) {
         throw new IllegalArgumentException("Position de chunk invalide.");
      }
   }
}
