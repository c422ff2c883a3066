// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerSynchronizer: only what CopainMods uses.
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
