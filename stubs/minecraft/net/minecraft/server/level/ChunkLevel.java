// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

public class ChunkLevel {
    // Lower levels load more: each step down the statuses is one level less.
    public static int byStatus(FullChunkStatus status) {
        return 34 - status.ordinal();
    }
}
