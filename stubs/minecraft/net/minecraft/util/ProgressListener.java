// Stand-in for the game: only what this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
    default void progressStartNoAbort(Component header) {
    }
}
