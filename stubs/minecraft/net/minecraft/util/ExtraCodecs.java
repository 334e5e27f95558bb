// Stand-in for the game: only what this mod calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public class ExtraCodecs {
    // Passes JSON through, copying it from or into any other format.
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public <T> DataResult<JsonElement> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ops.convertTo(JsonOps.INSTANCE, input));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, JsonElement value) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, value));
        }
    };
}
