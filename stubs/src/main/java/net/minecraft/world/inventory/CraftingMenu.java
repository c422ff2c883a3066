// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: only what CopainMods uses.
package net.minecraft.world.inventory;

public class CraftingMenu {
}
