// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what CopainMods uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Searches only the 36 main slots in order; Minecraft tries the selected and offhand stacks
     * first.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack there = items.get(i);
            int room = there.getMaxStackSize() - there.getCount();
            if (room > 0 && ItemStack.isSameItemSameComponents(stack, there)) {
                int moved = Math.min(room, stack.getCount());
                there.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = getFreeSlot(); slot >= 0 && !stack.isEmpty(); slot = getFreeSlot())
            items.set(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        return stack.getCount() < before;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot >= 0 && slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            if (slot >= 0 && slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack removed = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return removed;
    }

    @Override
    public boolean stillValid(Player player) {
        return !this.player.isRemoved() && player.distanceToSqr(this.player.position()) <= 64.0;
    }

    public ListTag save(ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag tag = (CompoundTag) stack.save(player.registryAccess());
            tag.putInt("Slot", slot < 36 ? slot : slot < 40 ? 100 + slot - 36 : 150);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (List<ItemStack> compartment : compartments) Collections.fill(compartment, ItemStack.EMPTY);
        for (Tag element : list) {
            if (!(element instanceof CompoundTag tag)) continue;
            int slot = tag.getInt("Slot");
            // Any slot of 150 or more goes to the offhand here; Minecraft reads only slot 150.
            int index = slot < 36 ? slot : slot < 150 ? 36 + slot - 100 : 40;
            ItemStack.parse(player.registryAccess(), tag).ifPresent(stack -> setItem(index, stack));
        }
    }
}
