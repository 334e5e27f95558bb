// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

public class LongArrayTag extends PrimitiveArrayTag<long[]> {
    public LongArrayTag(long[] data) {
        super(data, "L", "L");
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }
}
