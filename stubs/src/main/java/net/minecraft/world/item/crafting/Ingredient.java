// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only what CopainMods uses.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
