// Stand-in for Minecraft's net.minecraft.core.BlockPos: only what CopainMods uses.
package net.minecraft.core;

public class BlockPos {
}
