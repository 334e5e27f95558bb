// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.entity;

import net.minecraft.server.level.FullChunkStatus;

public enum Visibility {
    HIDDEN;

    public static Visibility fromFullChunkStatus(FullChunkStatus status) {
        // Null here, unlike the game.
        return null;
    }
}
