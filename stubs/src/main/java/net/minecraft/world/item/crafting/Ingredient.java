// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only what CopainMods uses.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }
}
