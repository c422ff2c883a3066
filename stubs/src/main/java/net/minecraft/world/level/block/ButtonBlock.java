// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: only what CopainMods uses.
package net.minecraft.world.level.block;

/**
 * Has no powered state in this stub, unlike Minecraft's button.
 */
public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) { super(properties); }
}
