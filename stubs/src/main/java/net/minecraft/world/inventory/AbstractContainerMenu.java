// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what CopainMods uses.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
