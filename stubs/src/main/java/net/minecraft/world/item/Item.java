// Stand-in for Minecraft's net.minecraft.world.item.Item: only what CopainMods uses.
package net.minecraft.world.item;

public class Item {
}
