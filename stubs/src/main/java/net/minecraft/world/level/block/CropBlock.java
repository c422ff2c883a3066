// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: only what CopainMods uses.
package net.minecraft.world.level.block;

public class CropBlock {
}
