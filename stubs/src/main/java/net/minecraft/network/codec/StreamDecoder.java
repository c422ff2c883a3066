// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: only what CopainMods uses.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
