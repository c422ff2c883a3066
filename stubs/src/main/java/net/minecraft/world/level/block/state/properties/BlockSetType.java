// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockSetType: only what CopainMods uses.
package net.minecraft.world.level.block.state.properties;

/**
 * Only a name; Minecraft's record also holds sounds and opening rules.
 */
public record BlockSetType(String name) {
    public static final BlockSetType IRON = new BlockSetType("iron");
}
