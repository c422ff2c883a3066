// Stand-in for Minecraft's net.minecraft.world.level.block.LeverBlock: only what CopainMods uses.
package net.minecraft.world.level.block;

/**
 * No powered state in this stub, unlike Minecraft's lever.
 */
public class LeverBlock extends Block {
    public LeverBlock(Properties properties) { super(properties); }
}
