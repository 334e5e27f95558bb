// Stand-in for the game: what the byte, int and long array tags share (their data, size, equality and text).
package net.minecraft.nbt;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

abstract class PrimitiveArrayTag<A> implements CollectionTag {
    final A data;
    private final String kind;
    private final String suffix;

    PrimitiveArrayTag(A data, String kind, String suffix) {
        this.data = data;
        this.kind = kind;
        this.suffix = suffix;
    }

    @Override
    public int size() {
        return Array.getLength(data);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.deepEquals(((PrimitiveArrayTag<?>) o).data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {data});
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "[" + kind + ";", "]");
        for (int i = 0; i < size(); i++) {
            out.add(Array.get(data, i) + suffix);
        }
        return out.toString();
    }
}
