// Stand-in for Minecraft's net.minecraft.network.PacketSendListener: only what CopainMods uses.
package net.minecraft.network;

public class PacketSendListener {
}
