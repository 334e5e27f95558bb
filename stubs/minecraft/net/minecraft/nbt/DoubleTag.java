// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    protected DoubleTag() {
        this(0.0);
    }

    private DoubleTag(double value) {
        super(TAG_DOUBLE, value);
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }
}
