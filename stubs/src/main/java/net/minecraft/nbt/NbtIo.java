// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what CopainMods uses (the binary NBT format, gzip-compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (CompoundTag) read(in, Tag.TAG_COMPOUND, accounter, 0);
        }
    }

    private static Tag read(DataInput in, byte id, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        accountFor(accounter, id);
        switch (id) {
            case Tag.TAG_BYTE: return new NumericTag(id, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag(id, in.readShort());
            case Tag.TAG_INT: return new NumericTag(id, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(id, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(id, in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                accounter.accountBytes(4L * data.length);
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(in, type, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte type; (type = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    tag.put(key, read(in, type, accounter, depth + 1));
                }
                return tag;
            }
            // Byte-array and long-array tags throw here, though Minecraft's NbtIo reads both.
            default: throw new IOException("Unsupported NBT tag type " + id);
        }
    }

    private static void accountFor(NbtAccounter accounter, byte id) { accounter.accountBytes(id == Tag.TAG_LONG || id == Tag.TAG_DOUBLE ? 16 : 12); }
}
