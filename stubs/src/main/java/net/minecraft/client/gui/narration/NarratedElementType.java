// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: only what CopainMods uses.
package net.minecraft.client.gui.narration;

/**
 * Only TITLE here; vanilla also has POSITION, HINT and USAGE.
 */
public enum NarratedElementType { TITLE }
