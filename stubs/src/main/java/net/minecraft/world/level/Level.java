// Stand-in for Minecraft's net.minecraft.world.level.Level: only what CopainMods uses.
package net.minecraft.world.level;

public class Level {
}
