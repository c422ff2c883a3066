/*
 * Builds readable status strings about FTB Chunks, first checking whether the ftbchunks mod is
 * loaded at all. inspect keys the player's current chunk, reads its ownership through a
 * short-lived FtbChunksAccess, and turns the status into a sentence. The gate given to that access
 * refuses everything, but only its inspect is called.
 */
package be.dalbevo.copainmods.territories;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class TerritoryIntegrations {
   private TerritoryIntegrations() {
   }

   public static String diagnostic() {
      return ModList.get().isLoaded("ftbchunks")
         ? "FTB Chunks : fournisseur présent ; fondations et parcelles CopainNations non activées."
         : "FTB Chunks : absent ; revendications indisponibles.";
   }

   /**
    * Must run on the server thread, because FtbChunksAccess.inspect throws otherwise.
    */
   public static String inspect(ServerPlayer player) {
      if (!ModList.get().isLoaded("ftbchunks")) {
         return diagnostic();
      } else {
         ChunkKey key = new ChunkKey(
            player.serverLevel().dimension().location().toString(), player.chunkPosition().x, player.chunkPosition().z
         );
         ClaimAdapter.Ownership ownership = new FtbChunksAccess(player.server, (actor, chunk) -> false).inspect(key);

         String description = switch (ownership.status()) {
            case FREE -> "aucun claim FTB. Les autres réservations restent à vérifier.";
            case CLAIMED -> "équipe " + ownership.protectionTeam() + ".";
            case ADMINISTRATIVE -> "territoire administratif protégé.";
            case UNKNOWN -> "état inconnu ; aucune revendication autorisée.";
         };
         // A player in chunk 3, -2 of the overworld gets, for example, "FTB — minecraft:overworld
         // [3, -2] : aucun claim FTB. ..." when the chunk is free.
         return "FTB — " + key.dimension() + " [" + key.x() + ", " + key.z() + "] : " + description;
      }
   }
}
