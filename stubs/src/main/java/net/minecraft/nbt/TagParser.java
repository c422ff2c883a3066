// Stand-in for Minecraft's net.minecraft.nbt.TagParser: only what CopainMods uses.
package net.minecraft.nbt;

public class TagParser {
}
