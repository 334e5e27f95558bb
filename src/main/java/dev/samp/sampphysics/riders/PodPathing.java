package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Helpers that let pathfinding work in the frame of the pod an entity stands
 * on or a target lies on.
 */
public final class PodPathing {
    /** How closely a pod's up must match the world's up for a pet to land on it. */
    private static final double UPRIGHT_ENOUGH = 0.85;

    private PodPathing() {}

    /** The box moved to where the entity stands in its footing's zone frame. */
    public static AABB boxWhereStanding(Entity entity, AABB box) {
        Pod pod = Rider.of(entity).footing();
        return pod == null
                ? box
                : box.move(pod.pose().toZone(entity.position()).subtract(entity.position()));
    }

    /** The block the entity is in, in the pod's zone frame. */
    @Nullable
    public static BlockPos cellOn(@Nullable Pod pod, Entity entity) {
        // containing floors each axis, so -0.2 lands in cell -1.
        return pod == null ? null : BlockPos.containing(pod.pose().toZone(entity.position()));
    }

    /** {@link #cellOn} for the entity's own footing. */
    @Nullable
    public static BlockPos cellOnFooting(Entity entity) {
        return cellOn(Rider.of(entity).footing(), entity);
    }

    /** Makes a found path with a target follow its pod. */
    public static void followOnPod(@Nullable Path found, Level level) {
        if (found != null && found.getTarget() != null) {
            ((PathExtra) found).sampphysics$followOnPod(level);
        }
    }

    /** A path node's block in the world frame. */
    public static BlockPos nodeInWorld(Level level, BlockPos onPod) {
        Pod pod = Where.pod(level, onPod);
        return pod == null
                ? onPod
                : BlockPos.containing(pod.pose().toWorld(Vec3.atCenterOf(onPod)));
    }

    /**
     * Whether a pet may land at a spot. When the owner stands on a pod that is
     * upright enough, the spot is first tested in that pod's frame. Otherwise
     * the spot must not put the pet inside a solid block of any overlapping
     * pod, and is tested as it is.
     */
    public static boolean petMayLandAt(TamableAnimal pet, BlockPos spot, Predicate<BlockPos> canLand) {
        LivingEntity owner = pet.getOwner();
        Pod ownerPod = owner == null ? null : Rider.of(owner).footing();
        if (ownerPod != null) {
            Pose pose = ownerPod.pose();
            BlockPos spotOnPod = BlockPos.containing(pose.toZone(Vec3.atCenterOf(spot)));
            // When the pod test fails, the spot is still tried the world way below.
            if (canLand.test(spotOnPod)
                    && pose.directionToWorld(new Vector3d(0, 1, 0)).dot(TurnedBox.UP) > UPRIGHT_ENOUGH) {
                return true;
            }
        }
        // The pet's box is shifted by whole blocks, so its offset within the block is kept.
        Bounds petAtSpot = new Bounds(pet.getBoundingBox().move(spot.subtract(pet.blockPosition())));
        Vector3d middle = petAtSpot.middle();
        for (Pod pod : Where.overlapping(pet.level(), petAtSpot)) {
            // Only the middle of the pet's box is checked in each pod, not the whole box.
            BlockPos inside = BlockPos.containing(pod.pose().toZone(new Vec3(middle.x, middle.y, middle.z)));
            // Zone blocks are read from the pet's own level.
            if (!pet.level().getBlockState(inside).isAir()) {
                return false;
            }
        }
        return canLand.test(spot);
    }

    /**
     * The pod a search runs on: the mob's own footing, or else the first pod
     * one of the targets lies on, or none.
     */
    @Nullable
    public static Pod podToPathOn(Entity mob, Level level, Set<BlockPos> targets) {
        Pod standingOn = Rider.of(mob).footing();
        // The mob's footing wins even when every target lies on another pod.
        if (standingOn != null) {
            return standingOn;
        }
        // With targets on several pods, the set's iteration order picks which one wins.
        for (BlockPos target : targets) {
            Pod owner = Where.pod(level, target);
            if (owner != null) {
                return owner;
            }
        }
        return null;
    }

    /** Where the entity stands, in its footing's zone frame when it has one. */
    public static Vec3 positionWhereStanding(Entity entity) {
        Vec3 onPod = spotOnFooting(entity);
        return onPod == null ? entity.position() : onPod;
    }

    /** The entity's position in its footing's zone frame, or null without a footing. */
    @Nullable
    public static Vec3 spotOnFooting(Entity entity) {
        Pod pod = Rider.of(entity).footing();
        return pod == null ? null : pod.pose().toZone(entity.position());
    }

    /**
     * The targets in the pod's zone frame: those already on the pod are kept,
     * the rest are carried into its zone.
     */
    public static Set<BlockPos> targetsOn(Pod pod, Level level, Set<BlockPos> targets) {
        Pose pose = pod.pose();
        Set<BlockPos> onPod = new ObjectOpenHashSet<>();
        for (BlockPos target : targets) {
            // Targets already on this pod are in its zone frame and are kept as they are.
            // Converted targets can collide with them, so the result may be smaller than the
            // input.
            if (Where.pod(level, target) == pod) {
                onPod.add(target);
            } else {
                onPod.add(BlockPos.containing(pose.toZone(Vec3.atCenterOf(target))));
            }
        }
        return onPod;
    }
}
