// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what CopainMods uses (no listener type).
package net.minecraft.network.protocol;

public interface Packet {
}
