// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap implements ChunkHolder.PlayerProvider {
    // Private in the game; the mod reaches them (access widener).
    public final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    public volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    public boolean modified;
    private final DistanceManager distanceManager = new DistanceManager();

    public net.minecraft.server.level.DistanceManager getDistanceManager() { return distanceManager; }

    public void onFullChunkStatusChange(ChunkPos chunkPos, FullChunkStatus status) {}

    // Private in the game (access widener).
    public class DistanceManager extends net.minecraft.server.level.DistanceManager {
    }
}
