package dev.samp.sampphysics.world;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.pod.Pod;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Vector3d;

/**
 * How pods cover a rain column
 */
public final class PodRainCover {
    /**
     * Offset above a cover for the rain column
     */
    public static final int RAIN_COLUMN_OFFSET = 1;

    /**
     * How far above a cover the splash rises
     */
    public static final int SPLASH_OFFSET = RAIN_COLUMN_OFFSET + 1;

    /**
     * Finds which pod blocks stop rain falling down a column.
     */
    private PodRainCover() {
    }

    /**
     * The highest block of a pod that stops rain in the column, taken into the world
     *
     * @param offset how far above the cover the height is handed
     * @return the highest cover plus the offset, or {@link Integer#MIN_VALUE} if no pod covers the column
     */
    public static int highestCover(final Level level, final int x, final int offset, final int z) {
        if (!Where.anyPods(level))
            return Integer.MIN_VALUE;

        final FastBlockAccess blocks = new FastBlockAccess(level);
        final Predicate<BlockState> stopsRain = Heightmap.Types.MOTION_BLOCKING.isOpaque();
        final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        final Vector3d probe = new Vector3d();
        final Vector3d localUp = new Vector3d();

        // The column runs the full height of the level, one block wide.
        final Bounds column = new Bounds(x, level.getMinY(), z, x + 1, level.getMinY() + level.getHeight(), z + 1);

        int highest = Integer.MIN_VALUE;

        for (final Pod pod : Where.overlapping(level, column)) {
            final Pose pose = pod.pose();
            // The walk starts at the top of the pod's enclosing box.
            final Bounds bounds = pod.enclosingBox();

            // Walk down the column from the top of the pod's box, in the pod's zone
            pose.toZone(probe.set(x + 0.5F, bounds.maxY, z + 0.5F));
            // Up is carried into the zone, so the walk follows the pod's tilt rather than the
            // zone's y axis.
            pose.directionToZone(localUp.set(0, 1, 0));

            // One step per block of box height; for example, a box from 64 to 70 takes 6 steps.
            final double depth = bounds.maxY - bounds.minY;
            for (int step = 0; step < depth; step++) {
                // The probe moves down before the first test, so the first cell checked is one
                // step below the box top.
                probe.sub(localUp);
                if (!stopsRain.test(blocks.getBlockState(cell.set(probe.x, probe.y, probe.z))))
                    continue;

                // The hit is carried back to the world before the offset is added; the floor
                // drops the fraction, as block heights are floored everywhere else.
                pose.toWorld(probe);
                // Across pods, the highest cover wins.
                highest = Math.max(highest, Mth.floor(probe.y + offset));
                break;
            }
        }

        return highest;
    }

    /**
     * Raises a heightmap answer to a pod covering the column
     *
     * @param heightmapTop the square the heightmap handed down
     * @return the higher of the heightmap top and the pod cover, in the column
     */
    public static BlockPos raiseSplash(final BlockPos heightmapTop, final Level level, final BlockPos column) {
        // With no pod cover, highestCover gives Integer.MIN_VALUE, so the heightmap top is kept.
        final int top = Math.max(heightmapTop.getY(), highestCover(level, column.getX(), SPLASH_OFFSET, column.getZ()));
        return new BlockPos(column.getX(), top, column.getZ());
    }
}
