// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what CopainMods uses.
package net.minecraft.util;

public class FormattedCharSequence {
}
