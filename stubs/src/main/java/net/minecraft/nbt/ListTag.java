// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what CopainMods uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() { return type; }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    @Override public Tag set(int index, Tag tag) { accept(tag); return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { accept(tag); list.add(index, tag); }

    @Override public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    /**
     * A TagEnd or a mismatched element throws IllegalArgumentException here; Minecraft's ListTag
     * throws UnsupportedOperationException for both.
     */
    private void accept(Tag tag) {
        if (tag.getId() == TAG_END) throw new IllegalArgumentException("Invalid TagEnd added to ListTag");
        if (type == TAG_END || list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) throw new IllegalArgumentException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
