// Stand-in for Minecraft's net.minecraft.core.Direction: only what CopainMods uses.
package net.minecraft.core;

public class Direction {
}
