// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: only what CopainMods uses.
package net.minecraft.client.gui.components;

public class Tooltip {
}
