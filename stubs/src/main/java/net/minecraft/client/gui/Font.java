// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what CopainMods uses (a fixed metric: 6 px per character).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every code point counts a fixed 6 px, including § formatting codes, where Minecraft measures
 * each glyph and skips formatting codes.
 */
public class Font {
    static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    // Word wrap: breaks at line feeds, then at the last space that fits, else inside the word.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Integer> chars = new ArrayList<>();
        text.getVisualOrderText().accept((position, style, codePoint) -> { styles.add(style); chars.add(codePoint); return true; });
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.size()) {
            int end = start, space = -1;
            while (end < chars.size() && chars.get(end) != '\n' && end - start < perLine) {
                if (chars.get(end) == ' ') space = end;
                end++;
            }
            boolean overflow = end < chars.size() && chars.get(end) != '\n';
            if (overflow && chars.get(end) == ' ') { lines.add(line(styles, chars, start, end)); start = end + 1; continue; }
            if (overflow && space > start) end = space;
            lines.add(line(styles, chars, start, end));
            if (end >= chars.size()) break;
            start = overflow && end != space ? end : end + 1;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> chars, int from, int to) {
        List<Style> s = new ArrayList<>(styles.subList(from, to));
        List<Integer> c = new ArrayList<>(chars.subList(from, to));
        return sink -> {
            for (int i = 0; i < c.size(); i++) if (!sink.accept(i, s.get(i), c.get(i))) return false;
            return true;
        };
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> { out.appendCodePoint(codePoint); return true; });
        return out.toString();
    }
}
