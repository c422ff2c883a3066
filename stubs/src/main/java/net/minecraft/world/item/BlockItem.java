// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what CopainMods uses.
package net.minecraft.world.item;

public class BlockItem {
}
