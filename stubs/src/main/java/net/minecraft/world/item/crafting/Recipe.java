// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only what CopainMods uses.
package net.minecraft.world.item.crafting;

public class Recipe {
}
