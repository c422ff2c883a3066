// Stand-in for Minecraft's net.minecraft.world.SimpleMenuProvider: only what CopainMods uses.
package net.minecraft.world;

public class SimpleMenuProvider {
}
