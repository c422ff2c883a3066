// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: only what CopainMods uses.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
