// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: only what CopainMods uses.
package net.minecraft.world.inventory;

public class ContainerData {
}
