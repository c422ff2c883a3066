// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: only what CopainMods uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory playerInventory) {
        super(null, 0);
        // Menu slot i is inventory slot i; Minecraft's menu puts crafting and armor slots first.
        for (int i = 0; i < playerInventory.getContainerSize(); i++) addSlot(new Slot(playerInventory, i, 0, 0));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < 9 ? moveItemStackTo(stack, 9, 36, false) : index < 36 && moveItemStackTo(stack, 0, 9, false);
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        return moved ? before : ItemStack.EMPTY;
    }
}
