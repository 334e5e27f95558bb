// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;

public class NbtUtils {
    protected NbtUtils() {
    }

    /**
     * This gives plain SNBT text, while the game's version returns styled text with coloured keys
     * and values.
     */
    public static Component toPrettyComponent(Tag tag) {
        return Component.literal(String.valueOf(tag));
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        return tag;
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr("DataVersion", fallback);
    }
}
