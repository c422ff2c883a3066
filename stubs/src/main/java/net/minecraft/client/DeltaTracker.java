// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what CopainMods uses.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
