// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import org.jetbrains.annotations.Nullable;

public interface ValueOutput {
    /**
     * Does nothing by default here; abstract in the game.
     */
    default <T> void store(String key, Codec<T> codec, T value) {
    }

    default <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) {
        if (value != null) {
            store(key, codec, value);
        }
    }
}
