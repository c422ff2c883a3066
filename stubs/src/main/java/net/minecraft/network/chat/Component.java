// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what CopainMods uses.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();
    List<Component> getSiblings();
    String getContentText();
    MutableComponent copy();

    default String getString() {
        StringBuilder out = new StringBuilder(getContentText());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit(this, Style.EMPTY, sink, new int[1]);
    }

    private static boolean visit(Component c, Style parent, net.minecraft.util.FormattedCharSink sink, int[] position) {
        Style style = c.getStyle().applyTo(parent);
        String text = c.getContentText();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.accept(position[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (Component sibling : c.getSiblings()) if (!visit(sibling, style, sink, position)) return false;
        return true;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent empty() { return literal(""); }
}
