// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: only what CopainMods uses.
package net.minecraft.world.inventory;

public class MenuType {
}
