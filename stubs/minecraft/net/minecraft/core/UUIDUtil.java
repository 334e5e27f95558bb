// Stand-in for the game: only what this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;

/**
 * The game's CODEC uses four ints; this one uses text.
 */
public final class UUIDUtil {
    // Written as the usual dashed text form.
    public static final Codec<UUID> CODEC = Codec.STRING.comapFlatMap(UUIDUtil::read, UUID::toString);

    private UUIDUtil() {
    }

    private static DataResult<UUID> read(String text) {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a UUID: " + text);
        }
    }
}
