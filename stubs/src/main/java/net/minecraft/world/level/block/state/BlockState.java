// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what CopainMods uses.
package net.minecraft.world.level.block.state;

public class BlockState {
}
