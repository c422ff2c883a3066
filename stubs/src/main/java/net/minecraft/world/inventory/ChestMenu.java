// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: only what CopainMods uses.
package net.minecraft.world.inventory;

public class ChestMenu {
}
