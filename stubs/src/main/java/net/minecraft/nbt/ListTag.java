// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what CopainMods uses.
package net.minecraft.nbt;

public class ListTag {
}
