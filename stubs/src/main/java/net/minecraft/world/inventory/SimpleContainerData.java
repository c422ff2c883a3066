// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData: only what CopainMods uses.
package net.minecraft.world.inventory;

public class SimpleContainerData {
}
