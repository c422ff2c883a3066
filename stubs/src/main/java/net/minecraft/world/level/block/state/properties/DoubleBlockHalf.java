// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what CopainMods uses.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;

    @Override public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
}
