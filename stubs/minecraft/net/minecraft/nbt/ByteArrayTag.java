// Stand-in for the game: the byte array tag behind CompoundTag.putByteArray.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.StringJoiner;

public class ByteArrayTag implements CollectionTag {
    final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "[B;", "]");
        for (byte b : data) {
            out.add(b + "b");
        }
        return out.toString();
    }
}
