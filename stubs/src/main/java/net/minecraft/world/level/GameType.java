// Stand-in for Minecraft's net.minecraft.world.level.GameType: only what CopainMods uses.
package net.minecraft.world.level;

public class GameType {
}
