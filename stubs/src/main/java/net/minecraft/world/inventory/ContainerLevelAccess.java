// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess: only what CopainMods uses.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
