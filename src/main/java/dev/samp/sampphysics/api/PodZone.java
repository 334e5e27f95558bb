package dev.samp.sampphysics.api;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The area a pod's blocks are stored in.
 */
public interface PodZone {

    /** The middle of the area. */
    BlockPos center();

    /** The chunk at the middle of the area. */
    ChunkPos centerChunk();

    /** The part of the area that holds blocks, or {@code null} when there is none. */
    @Nullable BoundingBox usedBlocks();

    /** Access to the area's blocks, for reading and writing them. */
    LevelAccessor localBlocks();

    /** Whether the point lies inside the area. */
    boolean contains(Vec3 spot);

    /** The chunks of the area. */
    Iterable<LevelChunk> chunks();

    /** The area's chunk at this position, or {@code null}. */
    @Nullable LevelChunk chunkAt(ChunkPos chunk);

    /** Adds an empty chunk at this position. */
    void addEmptyChunk(ChunkPos chunk);

    /** Visits each used block position of the area. */
    void forEachUsedSpot(Consumer<BlockPos> visit);
}
