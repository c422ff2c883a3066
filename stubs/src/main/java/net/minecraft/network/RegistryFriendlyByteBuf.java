// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what CopainMods uses.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
