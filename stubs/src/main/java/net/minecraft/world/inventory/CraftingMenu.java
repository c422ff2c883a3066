// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: only what CopainMods uses.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9);
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    /**
     * Without a result slot the grid is menu slots 0 to 8; in Minecraft the result is slot 0 and
     * the grid 1 to 9.
     */
    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        for (int i = 0; i < 9; i++) addSlot(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, 66 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i, 8 + i * 18, 142));
    }

    @Override
    public boolean stillValid(Player player) {
        // Only distance counts here; Minecraft also requires the block to still be a crafting
        // table.
        return access.evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64).orElse(true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < 9 ? moveItemStackTo(stack, 9, slots.size(), true) : moveItemStackTo(stack, 0, 9, false);
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        return moved ? before : ItemStack.EMPTY;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 9; i++) {
            ItemStack stack = craftSlots.removeItem(i, craftSlots.getItem(i).getCount());
            if (!stack.isEmpty()) player.getInventory().add(stack);
        }
    }
}
