// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what CopainMods uses.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
