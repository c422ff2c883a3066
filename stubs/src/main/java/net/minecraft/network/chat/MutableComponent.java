// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what CopainMods uses (literal or translatable text, style, siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    @Override public String getContentText() {
        if (key == null) return text;
        String pattern = Language.get(key);
        if (pattern != null) try {
            return String.format(pattern, java.util.Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray());
        } catch (java.util.IllegalFormatException e) { return pattern; }
        // With no translation but some args, the args are appended after the key, so key "a.b"
        // with args 1 and 2 gives "a.b 1 2", whereas Minecraft shows only the key.
        if (args.length == 0) return key;
        StringBuilder out = new StringBuilder(key);
        for (Object arg : args) out.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return out.toString();
    }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> modifier) { return setStyle(modifier.apply(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    @Override public String toString() { return getString(); }
}
