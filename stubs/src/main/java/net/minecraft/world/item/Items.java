// Stand-in for Minecraft's net.minecraft.world.item.Items: only what CopainMods uses.
package net.minecraft.world.item;

public class Items {
}
