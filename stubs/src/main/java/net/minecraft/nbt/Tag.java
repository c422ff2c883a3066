// Stand-in for Minecraft's net.minecraft.nbt.Tag: only what CopainMods uses.
package net.minecraft.nbt;

public class Tag {
}
