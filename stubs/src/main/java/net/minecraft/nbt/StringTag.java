// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only what CopainMods uses.
package net.minecraft.nbt;

public class StringTag {
}
