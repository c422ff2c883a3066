// Stand-in for Minecraft's net.minecraft.world.level.block.TrapDoorBlock: only what CopainMods uses.
package net.minecraft.world.level.block;

/**
 * No open state in this stub, unlike Minecraft's trapdoor.
 */
public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties properties) { super(properties); }
}
