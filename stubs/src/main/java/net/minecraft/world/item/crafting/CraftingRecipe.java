// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: only what CopainMods uses.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
}
