// Stand-in for Minecraft's net.minecraft.network.Connection: only what CopainMods uses.
package net.minecraft.network;

public class Connection {
}
