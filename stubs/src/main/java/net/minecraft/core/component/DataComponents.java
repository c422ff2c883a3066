// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what CopainMods uses.
package net.minecraft.core.component;

public class DataComponents {
}
