// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: only what CopainMods uses.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
