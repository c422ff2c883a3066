// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what CopainMods uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {
}
