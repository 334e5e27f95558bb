package dev.samp.sampphysics.api;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.build.Assembly;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * Finding pods: the pods of a level, the pod at a place, the pod an entity stands on,
 * and assembling new pods.
 */
public final class Pods {

    /**
     * Only static lookups; never instantiated.
     */
    private Pods() {
    }

    /** The level's pods, or {@code null} when the level has none. */
    public static @Nullable LevelPods in(Level level) {
        return PodGrid.forLevel(level);
    }

    /** The server level's pods, or {@code null} when the level has none. */
    public static @Nullable ServerPods in(ServerLevel level) {
        // Overload choice is by static type: a ServerLevel held in a Level variable gets the
        // LevelPods overload above.
        return PodGrid.forLevel(level);
    }

    /** The pod at this block, or {@code null}. */
    public static @Nullable Pod at(Level level, BlockPos cell) {
        return Where.pod(level, cell);
    }

    /** The pod at this position, or {@code null}. */
    public static @Nullable Pod at(Level level, Position position) {
        return Where.pod(level, position);
    }

    /** The pod at this position, or {@code null}. */
    public static @Nullable Pod at(Level level, Vector3dc spot) {
        return Where.pod(level, spot);
    }

    /** The pod at this chunk, or {@code null}. */
    public static @Nullable Pod at(Level level, ChunkPos column) {
        // Only the column's x and z are passed on.
        return Where.chunk(level, column.x(), column.z());
    }

    /** The pod this entity is in, or {@code null}. */
    public static @Nullable Pod at(Entity entity) {
        return Where.pod(entity);
    }

    /** The pod at this block entity's position, or {@code null}. */
    public static @Nullable Pod at(BlockEntity fixture) {
        // A block entity not yet placed in a level has a null level, and that null is passed on as
        // is.
        return Where.pod(fixture.getLevel(), fixture.getBlockPos());
    }

    /** The pod this entity stands on, or {@code null}. */
    public static @Nullable Pod carrying(Entity rider) {
        return dev.samp.sampphysics.riders.Rider.of(rider).footing();
    }

    /** Sets the pod this entity stands on; {@code null} for none. */
    public static void setCarrying(Entity rider, @Nullable Pod deck) {
        // The cast throws ClassCastException for a Pod of any other implementation. A null deck
        // passes through and means no footing.
        dev.samp.sampphysics.riders.Rider.of(rider).landOn((dev.samp.sampphysics.pod.Pod) deck);
    }

    /** Every pod overlapping this box. */
    @SuppressWarnings("unchecked")
    public static Iterable<Pod> overlapping(Level level, AABB box) {
        Iterable<? extends Pod> found = Where.overlapping(level, new Bounds(box));
        // The unchecked cast cannot let a wrong type in, because Iterable offers no way to add
        // elements.
        return (Iterable<Pod>) found;
    }

    /** Assembles a pod from the given blocks around a pivot, within the given area. */
    public static ServerPod assemble(ServerLevel level, BlockPos pivot,
                                     Iterable<BlockPos> blocks, BoundingBox bounds) {
        return Assembly.make(level, pivot, blocks, new BlockBounds(bounds));
    }

    /** The bounds of the blocks, grown by one on every side. */
    public static BoundingBox areaAround(Iterable<BlockPos> blocks) {
        return BlockBounds.around(blocks).grow(1, 1, 1).boundingBox();
    }
}
