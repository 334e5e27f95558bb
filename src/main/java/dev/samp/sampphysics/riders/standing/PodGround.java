package dev.samp.sampphysics.riders.standing;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Block lookups around an entity's feet that also take pods into account. */
public final class PodGround {
    /**
     * Equals Integer.MAX_VALUE; passed once to advanceStep in touchBlocks.
     */
    private static final int POD_STEP = Integer.MAX_VALUE;
    /**
     * Shrinks the pod-space box so a face exactly on a cell boundary does not pull in the next
     * cell: maxX 3.0 gives cell 2, not 3.
     */
    private static final double INSET = 1e-07;

    private PodGround() {}

    /**
     * The cell last found by the in-block lookup, refreshed first.
     */
    public static BlockPos climbCell(LivingEntity entity) {
        // Called only so that inBlockCell is refreshed before it is read.
        entity.getInBlockState();
        return Rider.of(entity).inBlockCell();
    }

    /**
     * The cell in the pod's own space below someone's feet.
     *
     * @return the pod cell below the feet, or null if there isn't one.
     */
    @Nullable
    public static BlockPos groundCell(Entity entity, float padding) {
        // Samples at least 0.1 below the feet: padding 0.05 gives 0.1, padding 0.5 gives 0.5.
        final Vec3 feet = entity.position().subtract(0, Math.max(0.1f, padding), 0);

        // Standing on a pod: use that pod.
        final Pod riding = Rider.of(entity).footing();
        // A footing wins even over world blocks, and the cell returned may be air.
        if (riding != null) {
            return BlockPos.containing(riding.pose().toZone(feet));
        }

        // Already supported by a world block.
        if (!entity.mainSupportingBlockPos.isEmpty()) {
            return null;
        }

        // Otherwise look for a non-air pod block under the feet.
        Level level = entity.level();
        final Bounds box = new Bounds(entity.blockPosition()).grow(padding);
        for (Pod pod : Where.overlapping(level, box)) {
            final BlockPos cell = BlockPos.containing(pod.pose().toZone(feet));
            // The first overlapping pod with a non-air cell wins, so the order of
            // Where.overlapping decides.
            if (!level.getBlockState(cell).isAir()) {
                return cell;
            }
        }

        return null;
    }

    /**
     * The block someone is inside, looking into overlapping pods when the world block is air, and remembered for climbing.
     */
    public static BlockState inBlockState(Entity entity, @Nullable BlockState state) {
        final var rider = Rider.of(entity);
        // A given state is kept only off a pod; a null state or a footing forces the lookup.
        if (state != null && rider.footing() == null) {
            return state;
        }
        final Level level = entity.level();
        BlockPos cell = entity.blockPosition();
        state = level.getBlockState(cell);

        // If the world block is air, look into overlapping pods.
        for (Pod pod : Where.overlapping(level, new Bounds(cell))) {
            // The world block is tested first, so a non-air world block means pods are never
            // sampled. The cell stays the last one sampled.
            if (!state.isAir()) {
                break;
            }
            // Sample just above the feet.
            cell = BlockPos.containing(pod.pose().toZone(entity.position().add(0, 1.0e-3, 0)));
            state = level.getBlockState(cell);
        }

        // Stored even when the result is air.
        rider.setInBlockCell(cell);
        return state;
    }

    public static void sprintDust(Level level, BlockPos blockPos, ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        final Pod pod = Where.pod(level, blockPos);
        if (pod == null) {
            level.addParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
            return;
        }

        final Pose pose = pod.pose();
        Vec3 pos = new Vec3(x, y - 0.1, z);
        // With an unrotated pose this cancels the 0.1 drop and gives (x, y, z); otherwise the 0.1
        // lift follows the pose.
        pos = pos.add(pose.directionToZone(new Vec3(0, 0.1, 0)));
        // Velocity is only rotated, never translated.
        Vec3 motion = pose.directionToZone(new Vec3(xSpeed, ySpeed, zSpeed));

        level.addParticle(particle, pos.x, pos.y, pos.z, motion.x, motion.y, motion.z);
    }

    /** Where someone is, mapped into the space of the pod at the given cell. */
    public static Vec3 sprintFeet(Entity entity, BlockPos cell) {
        final Pod pod = Where.pod(entity.level(), cell);
        if (pod == null) {
            return entity.position();
        }

        return pod.pose().toZone(entity.position());
    }

    /**
     * The step someone made relative to the pod they stand on.
     *
     * @return the step in world space, null when not standing on a pod.
     */
    @Nullable
    public static Vec3 stepOnFooting(Entity entity) {
        final Pod footing = Rider.of(entity).footing();
        if (footing == null) {
            return null;
        }
        final Vec3 pos = footing.pose().toZone(entity.position());
        // Both positions are taken in pod space, each under its own pose, so the pod's motion
        // cancels. Standing still on a moving pod gives a zero step.
        final Vec3 last = footing.lastPose().toZone(new Vec3(entity.xo, entity.yo, entity.zo));
        return footing.pose().directionToWorld(pos.subtract(last));
    }

    /**
     * One axis of someone's step, measured relative to their footing when not riding.
     */
    public static double steppedAlong(LivingEntity entity, double step, boolean alongX) {
        // Passengers keep the given step.
        final Vec3 moved = entity.isPassenger() ? null : stepOnFooting(entity);
        return moved == null ? step : alongX ? moved.x : moved.z;
    }

    /** Applies the inside effects of pod blocks the entity touches. */
    public static void touchBlocks(Entity entity, InsideBlockEffectApplier.StepBasedCollector effectApplier) {
        final Level level = entity.level();
        final AABB box = entity.getBoundingBox();
        final Bounds podSpace = new Bounds();
        boolean opened = false;

        for (Pod pod : Where.overlapping(level, new Bounds(box))) {
            // Each pod gets the entity box converted into its own space.
            podSpace.set(box).toZone(pod.pose());
            final BlockPos min = BlockPos.containing(podSpace.minX + INSET, podSpace.minY + INSET, podSpace.minZ + INSET);
            final BlockPos max = BlockPos.containing(podSpace.maxX - INSET, podSpace.maxY - INSET, podSpace.maxZ - INSET);

            // Skip areas with unloaded chunks.
            if (!level.hasChunksAt(min, max)) {
                continue;
            }

            // Check every pod cell the entity box covers.
            AABB podSpaceBox = podSpace.aabb();
            for (BlockPos blockPos : BlockPos.betweenClosed(min, max)) {
                // Stops as soon as a block effect kills the entity.
                if (!entity.isAlive()) {
                    return;
                }
                final BlockState blockState = level.getBlockState(blockPos);
                if (blockState.isAir()) {
                    continue;
                }
                // Only count the block if the entity box overlaps its inside shape in pod space.
                if (!overlaps(blockState.getEntityInsideCollisionShape(level, blockPos, entity), blockPos, podSpaceBox)) {
                    continue;
                }
                // advanceStep is called at most once per call, and only if some pod block is
                // touched.
                if (!opened) {
                    // Open one collector step for all touched pod blocks.
                    effectApplier.advanceStep(POD_STEP);
                    opened = true;
                }
                try {
                    blockState.entityInside(level, blockPos, entity, effectApplier, true);
                    Rider.of(entity).touchedBlock(blockState);
                } catch (Throwable failure) {
                    CrashReport crashReport = CrashReport.forThrowable(failure, "Colliding entity with block");
                    CrashReportCategory crashReportCategory = crashReport.addCategory("Block being collided with");
                    CrashReportCategory.populateBlockDetails(crashReportCategory, level, blockPos, blockState);
                    entity.fillCrashReportCategory(crashReport.addCategory("Entity being checked for collision"));
                    throw new ReportedException(crashReport);
                }
            }
        }
    }

    /** How far someone has walked, measured relative to their footing unless they are the local player. */
    public static float walkDistance(LivingEntity entity, float distance, boolean withY) {
        final boolean ownPlayer = entity instanceof Player player && player.isLocalPlayer();
        // The local player's distance is left as given.
        final Vec3 movement = ownPlayer ? null : stepOnFooting(entity);
        return movement == null ? distance : (float) Mth.length(movement.x, withY ? movement.y : 0, movement.z);
    }

    /** Whether the shape, moved to the cell, intersects the box. */
    private static boolean overlaps(VoxelShape shape, BlockPos pos, AABB box) {
        // A full cube is counted without testing, since cells come from the box's own range.
        if (shape == Shapes.block()) {
            return true;
        }
        for (AABB aabb : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            if (aabb.intersects(box)) {
                return true;
            }
        }
        return false;
    }
}
