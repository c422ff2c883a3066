/*
 * Decides whether a chunk is free of reservations that FTB does not track. Checks run in this
 * order: the dimension must be loaded, the chunk must stay clear of the overworld spawn area, it
 * must not overlap an EstateMod region, and it must have no MineColonies claim. The last two apply
 * only when those mods are loaded. Any hit or any failure returns false, and only a chunk that
 * passes every check returns true.
 */
package be.dalbevo.copainmods.territories;

import com.example.estatemod.data.RegionData;
import com.example.estatemod.region.Region;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** Réservations que FTB ne voit pas : zone du spawn, régions EstateMod et claims MineColonies. */
public final class TerritoryReservations {
   private TerritoryReservations() {
   }

   /**
    * Must run on the server thread. A dimension with no loaded level counts as reserved.
    */
   public static boolean mayClaim(MinecraftServer server, ChunkKey chunk, int spawnRadius) {
      if (!server.isSameThread()) {
         throw new IllegalStateException("Réservations hors thread serveur.");
      } else {
         ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(chunk.dimension()));
         ServerLevel level = server.getLevel(dimension);
         if (level == null) {
            return false;
         } else {
            // These are inclusive block bounds; chunk x = -2 gives minX -32 and maxX -17. The long
            // type keeps the multiplication from overflowing.
            long minX = chunk.x() * 16L;
            long minZ = chunk.z() * 16L;
            long maxX = minX + 15L;
            long maxZ = minZ + 15L;
            if (level == server.overworld()) {
               BlockPos spawn = level.getSharedSpawnPos();
               // The larger of the caller's radius and the server's spawn protection radius wins.
               // A radius of 0 or less skips the spawn check.
               long radius = Math.max(spawnRadius, server.getSpawnProtectionRadius());
               // Tests whether the chunk's 16×16 square overlaps the square spanning ±radius
               // around spawn, inclusive. With spawn at x 0 and radius 16, chunk x = 1 (minX 16)
               // overlaps, while chunk x = 2 (minX 32) does not.
               if (radius > 0L && maxX >= spawn.getX() - radius && minX <= spawn.getX() + radius && maxZ >= spawn.getZ() - radius && minZ <= spawn.getZ() + radius) {
                  return false;
               }
            }

            if (ModList.get().isLoaded("estatemod")) {
               for (Region region : RegionData.get(server).all()) {
                  // Only regions in the same dimension count, and the overlap uses X and Z bounds
                  // inclusively. Height is ignored, so a region at any Y blocks the whole chunk
                  // column.
                  if (region.dimension().equals(dimension)
                     && minX <= region.max().getX()
                     && maxX >= region.min().getX()
                     && minZ <= region.max().getZ()
                     && maxZ >= region.min().getZ()) {
                     return false;
                  }
               }
            }

            if (ModList.get().isLoaded("minecolonies")) {
               // Accès par réflexion : MineColonies reste une dépendance optionnelle
               try {
                  Class<?> managerType = Class.forName("com.minecolonies.api.colony.IColonyManager");
                  Object manager = managerType.getMethod("getInstance").invoke(null);
                  // Without a colony manager instance the chunk is treated as reserved rather than
                  // free.
                  if (manager == null) {
                     return false;
                  }

                  Object data = managerType.getMethod("getClaimData", ResourceKey.class, ChunkPos.class)
                     .invoke(manager, dimension, new ChunkPos(chunk.x(), chunk.z()));
                  // No claim data means MineColonies has nothing recorded for this chunk, which
                  // ends the check as free. The spawn and EstateMod checks have already passed by
                  // this point.
                  if (data == null) {
                     return true;
                  }

                  Class<?> dataType = Class.forName("com.minecolonies.api.colony.claim.IChunkClaimData");
                  // The chunk counts as reserved if it has a nonzero owning colony, any static
                  // claim colony, or any claiming building.
                  if (((Integer)dataType.getMethod("getOwningColony").invoke(data)).intValue() != 0) {
                     return false;
                  }

                  if (!((List)dataType.getMethod("getStaticClaimColonies").invoke(data)).isEmpty()) {
                     return false;
                  }

                  if (!((Map)dataType.getMethod("getAllClaimingBuildings").invoke(data)).isEmpty()) {
                     return false;
                  }
               } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
                  return false;
               }
            }

            return true;
         }
      }
   }
}
