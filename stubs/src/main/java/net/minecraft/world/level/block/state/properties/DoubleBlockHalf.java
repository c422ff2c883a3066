// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what CopainMods uses.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
