// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what CopainMods uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    public void broadcastChanges() {
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            // Only data slots are sent here; Minecraft's broadcastChanges also sends changed item
            // slots and the carried stack.
            if (slot.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, slot.get());
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void removed(Player player) {
        // The carried stack only goes to the inventory; Minecraft drops it instead when the player
        // is dead or disconnected.
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }

    /**
     * Neither mayPlace nor a slot's own size limit is checked here, unlike Minecraft.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (pass == 0 && ItemStack.isSameItemSameComponents(stack, there)) {
                    int add = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    if (add > 0) { there.grow(add); stack.shrink(add); moved = true; }
                } else if (pass == 1 && there.isEmpty()) {
                    slot.set(stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
