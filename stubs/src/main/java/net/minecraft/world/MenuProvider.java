// Stand-in for Minecraft's net.minecraft.world.MenuProvider: only what CopainMods uses.
package net.minecraft.world;

public class MenuProvider {
}
