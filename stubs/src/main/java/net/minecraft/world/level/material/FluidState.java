// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what CopainMods uses (the flat world has no fluids).
package net.minecraft.world.level.material;

/**
 * Only EMPTY exists here; Minecraft also has water and lava states.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}
    public boolean isEmpty() { return this == EMPTY; }
}
