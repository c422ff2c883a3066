// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: only what CopainMods uses.
package net.minecraft.client.gui.components;

public class AbstractButton {
}
