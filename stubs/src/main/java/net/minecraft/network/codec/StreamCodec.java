// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: only what CopainMods uses.
package net.minecraft.network.codec;

public class StreamCodec {
}
