// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what CopainMods uses.
package net.minecraft.nbt;

public class CompoundTag {
}
