// Stand-in for Minecraft's net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket: only what CopainMods uses.
package net.minecraft.network.protocol.login;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginDisconnectPacket(Component reason) implements Packet {
}
