// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what CopainMods uses.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }
}
