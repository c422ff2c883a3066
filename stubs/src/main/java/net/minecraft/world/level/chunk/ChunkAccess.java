// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what CopainMods uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) { chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
}
