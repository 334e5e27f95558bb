// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

public class IntArrayTag extends PrimitiveArrayTag<int[]> {
    public IntArrayTag(int[] data) {
        super(data, "I", "");
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }
}
