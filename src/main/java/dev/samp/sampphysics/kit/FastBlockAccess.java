package dev.samp.sampphysics.kit;

import dev.samp.sampphysics.hooks.zone.ChunkHolderLookup;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BlockGetter over a level that remembers the last chunk it looked up and reads blocks straight
 * from the chunk's sections.
 * <p>
 * Positions above or below the world's height read as air.
 */
public class FastBlockAccess implements BlockGetter {
    public static final boolean CACHE_CHUNKS_IN_MAP = false;

    private final Level level;
    private final int bottomY;
    private final int topY;
    private final int bottomSection;

    /**
     * Key 0 is also the packed key of chunk (0, 0), so lastChunk being null, not the key, marks
     * "nothing remembered".
     */
    private long lastChunkKey;
    private LevelChunk lastChunk;

    public FastBlockAccess(Level world) {
        this.level = world;
        this.bottomY = world.getMinY();
        this.topY = world.getMaxY();
        this.bottomSection = world.getMinSectionY();
    }

    /** Forgets the remembered chunk. */
    public void forgetChunk() {
        // Call this when the remembered chunk may no longer be the level's. Clearing lastChunk is
        // what counts, since key 0 is a real chunk.
        this.lastChunk = null;
        this.lastChunkKey = 0;
    }

    @Override public @Nullable BlockEntity getBlockEntity(BlockPos at) { return level.getBlockEntity(at); }
    @Override public BlockState getBlockState(BlockPos at) {
        return getBlockState(getChunk(at), at);
    }

    /** The block in {@code chunk} at {@code at}, for when the caller already has the chunk. */
    public BlockState getBlockState(LevelChunk chunk, BlockPos at) {
        int y = at.getY();
        // Outside bottomY..topY there is no section to index, so air is returned instead.
        if (beyondHeight(y)) return Blocks.AIR.defaultBlockState();
        // Sections count up from the lowest one. With bottomSection -4, y = 17 gives (17 >> 4) -
        // (-4) = 5. The & 15 gives the local coordinate, even for negatives: -1 & 15 = 15.
        return chunk.getSection((y >> 4) - bottomSection).getBlockState(at.getX() & 15, y & 15, at.getZ() & 15);
    }

    public LevelChunk getChunk(BlockPos at) {
        // The shift floors toward negative infinity, so x = -1 falls in chunk -1, not 0.
        return getChunk(at.getX() >> 4, at.getZ() >> 4);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        // Only a different chunk causes a fresh lookup, so walking inside one chunk costs a single
        // lookup.
        if (lastChunk == null || key != lastChunkKey) {
            lastChunk = findChunk(chunkX, chunkZ, key);
            lastChunkKey = key;
        }
        return lastChunk;
    }

    @Override public FluidState getFluidState(BlockPos at) { return getChunk(at).getFluidState(at); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinY() { return bottomY; }

    /** Sets the block straight in its chunk and, when a block was replaced, sends the change to clients. */
    public void setBlockQuick(BlockPos at, BlockState placed) {
        // Setting the same state the chunk already holds returns null, and then no update is sent.
        BlockState replaced = getChunk(at).setBlockState(at, placed);
        if (replaced != null) level.sendBlockUpdated(at, replaced, placed, Block.UPDATE_ALL);
    }

    private boolean beyondHeight(int y) {
        return y < bottomY || y > topY;
    }

    /** On the server, a fully loaded visible chunk if there is one; otherwise the level's own lookup. */
    private @NotNull LevelChunk findChunk(int chunkX, int chunkZ, long key) {
        if (!level.isClientSide()) {
            // The packed key is what the visible-chunk lookup is keyed by.
            ChunkHolder holder = ((ChunkHolderLookup) level.getChunkSource()).invokeGetVisibleChunkIfPresent(key);
            // getNow never waits. A chunk still loading gives the error result, and orElse turns
            // that into null.
            LevelChunk found = holder == null ? null
                    : holder.getFullChunkFuture()
                    .getNow(ChunkResult.error("chunk is not ready yet"))
                    .orElse(null);
            if (found != null) return found;
        }
        // The client always comes here, and so does a server chunk that is not fully loaded.
        return level.getChunk(chunkX, chunkZ);
    }
}
