// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only what CopainMods uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);
    ChunkAccess getChunk(BlockPos pos);
    int getMinBuildHeight();
    int getMaxBuildHeight();
}
