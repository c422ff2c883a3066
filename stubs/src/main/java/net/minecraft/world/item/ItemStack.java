// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what CopainMods uses.
package net.minecraft.world.item;

public class ItemStack {
}
