// Stand-in for Minecraft's net.minecraft.world.inventory.PlayerEnderChestContainer: only what CopainMods uses.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
