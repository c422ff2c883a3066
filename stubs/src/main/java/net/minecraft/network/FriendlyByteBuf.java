// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only what CopainMods uses, over its own growable byte array.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;

    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeInt(int value) { for (int i = 24; i >= 0; i -= 8) writeByte(value >>> i); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 0xFF; return v; }

    public FriendlyByteBuf writeLong(long value) { for (int i = 56; i >= 0; i -= 8) writeByte((int) (value >>> i)); return this; }
    public long readLong() { long v = 0; for (int i = 0; i < 8; i++) v = v << 8 | readByte() & 0xFF; return v; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUUID(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, Short.MAX_VALUE); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // This throws IllegalArgumentException, whereas Minecraft's buffer throws Netty's
        // EncoderException for a string that is too long.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public String readUtf() { return readUtf(Short.MAX_VALUE); }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // These checks throw IllegalStateException or IndexOutOfBoundsException, whereas
        // Minecraft's buffer throws Netty's DecoderException for a bad string length.
        if (length < 0 || length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is not allowed (" + length + ")");
        if (length > readableBytes()) throw new IndexOutOfBoundsException("String of " + length + " bytes exceeds the readable bytes");
        String text = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
