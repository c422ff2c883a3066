// Stand-in for Minecraft's net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket: only what CopainMods uses.
package net.minecraft.network.protocol.login;

public class ClientboundLoginDisconnectPacket {
}
