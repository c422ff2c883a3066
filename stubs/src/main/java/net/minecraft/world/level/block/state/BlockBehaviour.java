// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what CopainMods uses.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}
