// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: only what CopainMods uses.
package net.minecraft.network.protocol.common.custom;

public class CustomPacketPayload {
}
