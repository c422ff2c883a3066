// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what CopainMods uses.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor extends LevelReader {
    MinecraftServer getServer();
}
