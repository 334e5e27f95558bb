// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

// Writes values into a compound tag through their codecs; a value that does not encode is left out.
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    public static TagValueOutput createWithContext(ProblemReporter problems, RegistryAccess registries) {
        // Both arguments are ignored; the game encodes with registry-aware ops and reports
        // failures.
        return new TagValueOutput();
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(encoded -> tag.put(key, encoded));
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
