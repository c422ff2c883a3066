// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what CopainMods uses.
package net.minecraft.client.gui;

public class GuiGraphics {
}
