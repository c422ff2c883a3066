// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput: only what CopainMods uses.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
