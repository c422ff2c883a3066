// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what CopainMods uses.
package net.minecraft.nbt;

public class NbtIo {
}
