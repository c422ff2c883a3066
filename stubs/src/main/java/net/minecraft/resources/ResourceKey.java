// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: only what CopainMods uses.
package net.minecraft.resources;

public class ResourceKey {
}
