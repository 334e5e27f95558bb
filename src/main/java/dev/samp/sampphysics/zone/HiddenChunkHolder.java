/*
 * Wraps an already loaded zone chunk in a server chunk holder, so code that looks chunks up
 * through holders finds it without a load step. The constructor rejects a null chunk and fills the
 * ticking, entity-ticking and full-chunk futures with completed results for it. updateFutures and
 * rescheduleChunkTask do nothing, so those futures stay as set, and both saving checks answer
 * false. create builds a holder from a level.
 */
package dev.samp.sampphysics.zone;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/// A chunk holder that always holds an already loaded zone chunk.
public class HiddenChunkHolder extends ChunkHolder {

    // Always returned, so that there is no "load failure" for the held chunk.
    private final LevelChunk chunk;

    public HiddenChunkHolder(
            LevelChunk chunk, ChunkPos pos,
            LevelHeightAccessor minMaxAccess,
            LevelLightEngine lightEngine,
            LevelChangeListener listener,
            PlayerProvider playerProvider) {
        super(pos, 31, minMaxAccess, lightEngine, listener, playerProvider);

        // Fails fast on a null chunk, so getChunk and getTickingChunk never return null.
        if (chunk == null) {
            throw Util.pauseInIde(new IllegalStateException("zone chunk holder for " +pos+ " has no chunk"));
        }

        this.chunk = chunk;
        // Each future gets its own completed instance holding the same chunk, so anything waiting
        // on them continues at once.
        this.tickingChunkFuture = loadedNow(chunk);
        this.entityTickingChunkFuture = loadedNow(chunk);
        this.fullChunkFuture = loadedNow(chunk);
    }

    @Override
    public boolean blockChanged(BlockPos pos) {
         return super.blockChanged(pos);
    }

    public static HiddenChunkHolder create(Level localLevel, ChunkPos pos, LevelLightEngine lightEngine, LevelChunk chunk){
        // When the level's chunk source is not a ServerChunkCache, such as on a client level,
        // there is no chunk map and null is passed as the player provider.
        var chunksMap = localLevel.getChunkSource() instanceof ServerChunkCache s ? s.chunkMap : null;
        return new HiddenChunkHolder(chunk, pos,
                localLevel, lightEngine, null,
                chunksMap
        );
    }

    // The held chunk is always a finished chunk.
    public LevelChunk getTickingChunk() {
        return chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public boolean wasAccessibleSinceLastSave() {
        return false;
    }

    public boolean isReadyForSaving() {
        return false;
    }

    protected void updateFutures(ChunkMap chunkMap, Executor executor) {
        // nothing to do, the futures are completed on construction
    }

    public void rescheduleChunkTask(ChunkMap chunkMap, @Nullable ChunkStatus chunkStatus) {
        // Do nothing
    }

    private static CompletableFuture<ChunkResult<LevelChunk>> loadedNow(LevelChunk chunk) {
        return CompletableFuture.completedFuture(ChunkResult.of(chunk));
    }

}
