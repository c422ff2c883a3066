// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink: only what CopainMods uses.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
