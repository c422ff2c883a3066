// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only what CopainMods uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    List<Ingredient> getIngredients();
}
