// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock: only what CopainMods uses.
package net.minecraft.world.level.block;

/**
 * No open state in this stub, unlike Minecraft's fence gate.
 */
public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties properties) { super(properties); }
}
