// Stand-in for Minecraft's net.minecraft.nbt.NumericTag and its ByteTag/ShortTag/IntTag/LongTag/FloatTag/DoubleTag kinds, in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        if (id < TAG_BYTE || id > TAG_DOUBLE) throw new IllegalArgumentException("Not a numeric tag type: " + id);
        this.id = id;
        this.value = switch (id) {
            case TAG_BYTE -> value.byteValue();
            case TAG_SHORT -> value.shortValue();
            case TAG_INT -> value.intValue();
            case TAG_LONG -> value.longValue();
            case TAG_FLOAT -> value.floatValue();
            default -> value.doubleValue();
        };
    }

    public byte getAsByte() { return value.byteValue(); }
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }

    @Override public byte getId() { return id; }
    @Override public NumericTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    /**
     * Compares the boxed values, so NaN equals NaN and 0.0 differs from -0.0, whereas Minecraft's
     * FloatTag and DoubleTag compare with == and give the opposite.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && id == n.id && value.equals(n.value); }
    @Override public int hashCode() { return 31 * id + value.hashCode(); }

    @Override public String toString() {
        return value + switch (id) { case TAG_BYTE -> "b"; case TAG_SHORT -> "s"; case TAG_LONG -> "L"; case TAG_FLOAT -> "f"; case TAG_DOUBLE -> "d"; default -> ""; };
    }
}
