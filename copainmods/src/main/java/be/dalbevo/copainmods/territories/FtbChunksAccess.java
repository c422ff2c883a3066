/*
 * Reads and writes FTB Chunks claims for a ChunkKey and refuses to run off the server thread.
 * inspect turns FTB's view of a chunk into a ClaimAdapter.Ownership. preflight first vets the
 * actor through authorized, then requires a FREE chunk that the ReservationGate allows, then runs
 * a simulated claim. claimConfirmed repeats preflight, performs the real claim, and accepts it
 * only if FTB's manager now stores that exact claim for the expected team. Every refusal surfaces
 * as an IllegalStateException.
 */
package be.dalbevo.copainmods.territories;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Accès aux revendications FTB Chunks, uniquement sur le thread serveur. */
public final class FtbChunksAccess {
   private final MinecraftServer server;
   /**
    * Injected check for reservations that FTB itself does not track; preflight consults it and
    * nothing else here does.
    */
   private final ReservationGate reservations;

   public FtbChunksAccess(MinecraftServer server, ReservationGate reservations) {
      this.server = Objects.requireNonNull(server);
      this.reservations = Objects.requireNonNull(reservations);
   }

   private void requireThread() {
      if (!this.server.isSameThread()) {
         throw new IllegalStateException("FTB doit être consulté sur le thread serveur.");
      }
   }

   /**
    * Returns UNKNOWN when the FTB manager is not loaded or the chunk's dimension has no level on
    * this server, and FREE when FTB holds no claim. Otherwise it returns the owning team's id, as
    * ADMINISTRATIVE for a server team and CLAIMED for any other team.
    */
   public ClaimAdapter.Ownership inspect(ChunkKey chunk) {
      this.requireThread();
      if (!FTBChunksAPI.api().isManagerLoaded()) {
         return new ClaimAdapter.Ownership(ClaimAdapter.Status.UNKNOWN, null);
      } else {
         ChunkDimPos key = position(chunk);
         if (this.server.getLevel(key.dimension()) == null) {
            return new ClaimAdapter.Ownership(ClaimAdapter.Status.UNKNOWN, null);
         } else {
            ClaimedChunk claimed = FTBChunksAPI.api().getManager().getChunk(key);
            if (claimed == null) {
               return new ClaimAdapter.Ownership(ClaimAdapter.Status.FREE, null);
            } else {
               Team team = claimed.getTeamData().getTeam();
               return new ClaimAdapter.Ownership(team.isServerTeam() ? ClaimAdapter.Status.ADMINISTRATIVE : ClaimAdapter.Status.CLAIMED, team.getId());
            }
         }
      }
   }

   /**
    * authorized runs first, so actor and team problems are reported before occupancy. An UNKNOWN
    * or claimed status and a gate refusal all end in the same "occupied, reserved or unverified"
    * error.
    */
   public void preflight(ServerPlayer actor, UUID expectedTeam, ChunkKey chunk) {
      ChunkTeamData data = this.authorized(actor, expectedTeam, chunk);
      if (this.inspect(chunk).status() == ClaimAdapter.Status.FREE && this.reservations.mayClaim(actor, chunk)) {
         // Simulation du claim, sans effet
         ClaimResult result = data.claim(actor.createCommandSourceStack(), position(chunk), true);
         if (!result.isSuccess()) {
            throw new IllegalStateException("FTB refuse le terrain : " + result.getResultId());
         }
      } else {
         throw new IllegalStateException("Terrain occupé, réservé ou protection non vérifiée.");
      }
   }

   public void claimConfirmed(ServerPlayer actor, UUID expectedTeam, ChunkKey chunk) {
      // The whole preflight runs again right before writing, so the chunk's state, the gate and
      // the actor are rechecked at the moment of the real claim.
      this.preflight(actor, expectedTeam, chunk);
      ClaimResult result = this.authorized(actor, expectedTeam, chunk).claim(actor.createCommandSourceStack(), position(chunk), false);
      if (!result.isSuccess()) {
         throw new IllegalStateException("FTB refuse le terrain : " + result.getResultId());
      } else if (result instanceof ClaimedChunk created && FTBChunksAPI.api().getManager().getChunk(position(chunk)) == created) {
         ClaimAdapter.Ownership actual = this.inspect(chunk);
         if (actual.status() == ClaimAdapter.Status.CLAIMED && expectedTeam.equals(actual.protectionTeam())) {
            return;
         } else {
            throw new IllegalStateException("Claim FTB non confirmé ; réconciliation requise.");
         }
      } else {
         throw new IllegalStateException("Le claim FTB a été remplacé pendant sa confirmation ; inspection requise.");
      }
   }

   /**
    * The actor must be on this server, alive, connected and standing in the target chunk. Both FTB
    * managers must be loaded. The player's team must be valid, not a server team, equal to
    * expectedTeam, and the player must rank as its owner. The chunk must also lie inside the world
    * border. Only then is the team's chunk data returned, created if it does not exist yet.
    */
   private ChunkTeamData authorized(ServerPlayer actor, UUID expectedTeam, ChunkKey chunk) {
      this.requireThread();
      if (actor.server == this.server
         && actor.isAlive()
         && !actor.hasDisconnected()
         && actor.serverLevel().dimension().location().toString().equals(chunk.dimension())
         && actor.chunkPosition().x == chunk.x()
         && actor.chunkPosition().z == chunk.z()) {
         if (FTBChunksAPI.api().isManagerLoaded() && FTBTeamsAPI.api().isManagerLoaded()) {
            // A player with no team makes orElseThrow raise NoSuchElementException rather than the
            // IllegalStateException used elsewhere.
            Team team = FTBTeamsAPI.api().getManager().getTeamForPlayer(actor).orElseThrow();
            if (team.isValid() && !team.isServerTeam() && team.getId().equals(expectedTeam) && team.getRankForPlayer(actor.getUUID()).isOwner()) {
               ServerLevel level = this.server.getLevel(position(chunk).dimension());
               if (level != null && level.getWorldBorder().isWithinBounds(new ChunkPos(chunk.x(), chunk.z()))) {
                  return FTBChunksAPI.api().getManager().getOrCreateData(team);
               } else {
                  throw new IllegalStateException("Terrain hors de la frontière du monde.");
               }
            } else {
               throw new IllegalStateException("Seul le propriétaire de l'équipe consentante peut confirmer ce terrain.");
            }
         } else {
            throw new IllegalStateException("FTB non disponible.");
         }
      } else {
         throw new IllegalStateException("Le joueur doit être présent sur le terrain confirmé.");
      }
   }

   private static ChunkDimPos position(ChunkKey chunk) {
      // A dimension string that is not a valid resource location makes ResourceLocation.parse
      // throw before FTB is ever consulted.
      return new ChunkDimPos(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(chunk.dimension())), chunk.x(), chunk.z());
   }

   @FunctionalInterface
   public interface ReservationGate {
      boolean mayClaim(ServerPlayer player, ChunkKey chunk);
   }
}
