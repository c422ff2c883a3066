// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: only what CopainMods uses.
package net.minecraft.resources;

public class ResourceLocation {
}
