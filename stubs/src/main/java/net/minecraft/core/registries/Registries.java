// Stand-in for Minecraft's net.minecraft.core.registries.Registries: only what CopainMods uses.
package net.minecraft.core.registries;

public class Registries {
}
