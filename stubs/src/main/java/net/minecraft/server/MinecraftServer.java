// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what CopainMods uses.
package net.minecraft.server;

public class MinecraftServer {
}
