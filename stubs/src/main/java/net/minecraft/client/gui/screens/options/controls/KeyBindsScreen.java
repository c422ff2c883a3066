// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.controls.KeyBindsScreen: only what CopainMods uses.
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsScreen {
}
