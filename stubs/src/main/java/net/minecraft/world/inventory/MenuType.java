// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: only what CopainMods uses.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);

    private final MenuSupplier<T> constructor;

    /**
     * This takes no feature flags, unlike Minecraft's MenuType constructor.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    // NeoForge's IMenuTypeExtension.create: the client's menu, built from the extra data the server wrote when opening it.
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor instanceof IContainerFactory<T> factory ? factory.create(containerId, inventory, extraData) : create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
