// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what CopainMods uses.
package net.minecraft.server.level;

public class ServerLevel {
}
