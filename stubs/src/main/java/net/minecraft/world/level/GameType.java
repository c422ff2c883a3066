// Stand-in for Minecraft's net.minecraft.world.level.GameType: only what CopainMods uses.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
