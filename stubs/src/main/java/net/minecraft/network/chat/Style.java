// Stand-in for Minecraft's net.minecraft.network.chat.Style: only what CopainMods uses (colour kept as a ChatFormatting; bold; click event).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);
    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent) { this.color = color; this.bold = bold; this.clickEvent = clickEvent; }

    public ChatFormatting getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(ChatFormatting color) { return new Style(color != null && color.isColor() ? color : null, bold, clickEvent); }
    public Style withBold(Boolean bold) { return new Style(color, bold, clickEvent); }
    public Style withClickEvent(ClickEvent clickEvent) { return new Style(color, bold, clickEvent); }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        // Only RESET, BOLD and colours count; other formats such as ITALIC are dropped, unlike
        // Minecraft.
        for (ChatFormatting f : formats) s = f == ChatFormatting.RESET ? EMPTY : f == ChatFormatting.BOLD ? s.withBold(true) : f.isColor() ? s.withColor(f) : s;
        return s;
    }

    public Style applyTo(Style parent) {
        return this == EMPTY ? parent : new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override public String toString() { return "Style{color=" + (color == null ? null : color.name()) + ", bold=" + bold + ", clickEvent=" + clickEvent + "}"; }
}
