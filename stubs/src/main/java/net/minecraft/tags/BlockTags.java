// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what CopainMods uses.
package net.minecraft.tags;

public class BlockTags {
}
