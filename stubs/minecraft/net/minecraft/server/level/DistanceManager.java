// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

public class DistanceManager {
    /**
     * Always false here; the game checks the chunk's tickets.
     */
    public boolean inBlockTickingRange(long chunkPos) { return false; }
}
