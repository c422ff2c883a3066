// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only what CopainMods uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    /**
     * Always quotes with double quotes, whereas Minecraft switches to single quotes when a double
     * quote comes first in the text.
     */
    public static String quoteAndEscape(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String getAsString() { return value; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && value.equals(s.value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return quoteAndEscape(value); }
}
