// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what CopainMods uses.
package net.minecraft.server.level;

public class ServerPlayer {
}
