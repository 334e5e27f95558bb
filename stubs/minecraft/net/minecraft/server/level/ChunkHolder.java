// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkHolder extends GenerationChunkHolder {
    private static final CompletableFuture<ChunkResult<LevelChunk>> UNLOADED = CompletableFuture.completedFuture(ChunkResult.error("unloaded"));

    // Private and final in the game; the mod sets them (access widener).
    public CompletableFuture<ChunkResult<LevelChunk>> fullChunkFuture = UNLOADED;
    public CompletableFuture<ChunkResult<LevelChunk>> tickingChunkFuture = UNLOADED;
    public CompletableFuture<ChunkResult<LevelChunk>> entityTickingChunkFuture = UNLOADED;

    public ChunkHolder(ChunkPos pos, int ticketLevel, LevelHeightAccessor levelHeightAccessor, LevelLightEngine lightEngine,
            LevelChangeListener onLevelChange, PlayerProvider playerProvider) {
        super(pos);
    }

    public CompletableFuture<ChunkResult<LevelChunk>> getFullChunkFuture() { return fullChunkFuture; }

    /**
     * Read from which futures hold a chunk here; the game derives it from the ticket level, which
     * this constructor ignores.
     */
    @Override
    public FullChunkStatus getFullStatus() {
        return fullChunkFuture.getNow(ChunkResult.error("")).orElse(null) == null ? FullChunkStatus.INACCESSIBLE
                : entityTickingChunkFuture.getNow(ChunkResult.error("")).orElse(null) != null ? FullChunkStatus.ENTITY_TICKING
                : tickingChunkFuture.getNow(ChunkResult.error("")).orElse(null) != null ? FullChunkStatus.BLOCK_TICKING
                : FullChunkStatus.FULL;
    }

    public boolean blockChanged(BlockPos pos) { return false; }

    public interface LevelChangeListener {
    }

    public interface PlayerProvider {
    }
}
