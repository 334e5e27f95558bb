// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
    default <T> Optional<T> read(String key, Codec<T> codec) {
        // Empty by default here; abstract in the game.
        return Optional.empty();
    }
}
