// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: only what CopainMods uses.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
