// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only what CopainMods uses.
package net.minecraft.world.level;

public class BlockGetter {
}
