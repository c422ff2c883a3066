// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what CopainMods uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keys keep insertion order here, so getAllKeys and write follow it; Minecraft's compound uses
     * a hash map whose order is unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag get(String key) { return tags.get(key); }
    public void remove(String key) { tags.remove(key); }
    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        byte id = tags.containsKey(key) ? tags.get(key).getId() : TAG_END;
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putByte(String key, byte value) { put(key, new NumericTag(TAG_BYTE, value)); }
    public void putInt(String key, int value) { put(key, new NumericTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new NumericTag(TAG_LONG, value)); }
    public void putFloat(String key, float value) { put(key, new NumericTag(TAG_FLOAT, value)); }
    public void putDouble(String key, double value) { put(key, new NumericTag(TAG_DOUBLE, value)); }
    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte getByte(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }
    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0F : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0D : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4; }

    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        int[] a = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder out = new StringBuilder("{");
        for (String key : keys) {
            if (out.length() > 1) out.append(',');
            out.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
        }
        return out.append('}').toString();
    }
}
