// Stand-in for Minecraft's net.minecraft.server.network.ServerLoginPacketListenerImpl: only what CopainMods uses.
package net.minecraft.server.network;

public class ServerLoginPacketListenerImpl {
}
