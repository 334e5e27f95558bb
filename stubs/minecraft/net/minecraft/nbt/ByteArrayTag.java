// Stand-in for the game: the byte array tag behind CompoundTag.putByteArray.
package net.minecraft.nbt;

public class ByteArrayTag extends PrimitiveArrayTag<byte[]> {
    public ByteArrayTag(byte[] data) {
        super(data, "B", "b");
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }
}
