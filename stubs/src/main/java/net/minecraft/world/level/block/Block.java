// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what CopainMods uses.
package net.minecraft.world.level.block;

public class Block {
}
