// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what CopainMods uses.
package net.minecraft.world.level;

public class ChunkPos {
}
