// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import java.util.Arrays;

// 16x16x16 values in a plain array, filled with the first value.
public class PalettedContainer<T> {
    final Object[] values = new Object[4096];

    public PalettedContainer(T fill, Strategy<T> strategy) {
        Arrays.fill(values, fill);
    }

    public static <T> Codec<PalettedContainer<T>> codecRW(Codec<T> codec, Strategy<T> strategy, T fill) {
        // Returns null here, not a working codec as in the game.
        return null;
    }

    @SuppressWarnings("unchecked")
    T at(int x, int y, int z) {
        return (T) values[(y << 8) | (z << 4) | x];
    }

    void put(int x, int y, int z, T value) {
        values[(y << 8) | (z << 4) | x] = value;
    }
}
