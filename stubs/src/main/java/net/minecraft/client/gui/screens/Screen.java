// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what CopainMods uses.
package net.minecraft.client.gui.screens;

public class Screen {
}
