// Stand-in for the game: one class for the byte, short, int, long, float and double tags (told apart by id).
package net.minecraft.nbt;

import java.util.Objects;

public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = switch (id) {
            case TAG_BYTE -> value.byteValue();
            case TAG_SHORT -> value.shortValue();
            case TAG_LONG -> value.longValue();
            case TAG_FLOAT -> value.floatValue();
            case TAG_DOUBLE -> value.doubleValue();
            default -> value.intValue();
        };
    }

    static NumericTag of(byte id, Number value) {
        return id == TAG_DOUBLE ? DoubleTag.valueOf(value.doubleValue()) : new NumericTag(id, value);
    }

    static NumericTag ofBoolean(boolean value) {
        return new NumericTag(TAG_BYTE, (byte) (value ? 1 : 0));
    }

    Number number() {
        return value;
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
