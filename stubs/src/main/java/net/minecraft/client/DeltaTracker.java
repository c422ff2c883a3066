// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what CopainMods uses.
package net.minecraft.client;

public class DeltaTracker {
}
