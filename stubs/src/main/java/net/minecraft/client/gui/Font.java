// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what CopainMods uses.
package net.minecraft.client.gui;

public class Font {
}
