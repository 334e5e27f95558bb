package dev.samp.sampphysics.world;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.Pod;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Carries block clips and entity box clips across pod zones.
 */
public final class PodRays {

    private PodRays() {
    }

    /**
     * Clips a ray against an entity's box, carrying the ray into the frame the entity is in
     * <p>
     * A ray and an entity in the same frame are clipped directly
     *
     * @return where the ray hits the box, if it does
     */
    public static Optional<Vec3> boxHit(final Entity candidate, final AABB box, final Vec3 from, final Vec3 to, final Operation<Optional<Vec3>> clip) {
        final Level level = candidate.level();

        final Pod rayIn = Where.pod(level, from);
        final Pod candidateIn = Where.pod(level, candidate.position());
        if (rayIn == candidateIn)
            return clip.call(box, from, to);

        final LevelState state = LevelState.of(level);

        Vec3 start = from;
        Vec3 end = to;

        // The ray is carried out of its own pod first, then into the candidate's pod, so a ray
        // between two pods passes through world coordinates.
        if (rayIn != null) {
            // poseOf follows the drawn view when one is set.
            final Pose pose = state.poseOf(rayIn);
            start = pose.toWorld(start);
            end = pose.toWorld(end);
        }

        if (candidateIn != null) {
            final Pose pose = state.poseOf(candidateIn);
            start = pose.toZone(start);
            end = pose.toZone(end);
        }

        return clip.call(box, start, end);
    }

    /**
     * Runs the plain clip in the world and in the zone of every pod the ray crosses
     * <p>
     * Only the hit nearest to the ray's start is kept
     */
    public static BlockHitResult clipAcrossPods(final Level level, final ClipContext context, final ClipRules rules, final Operation<BlockHitResult> plain) {
        // Both ends are carried into the world before any clip, so pod positions are compared in
        // world terms.
        final ClipContext ray = rayInTheWorld(level, context);

        double nearestDistance = Double.MAX_VALUE;
        BlockHitResult nearest;

        if (rules.worldSkipped()) {
            nearest = miss(ray);
        } else {
            try {
                nearest = plain.call(ray);
                // A world miss still gets a distance, to the ray's end; the MISS check below lets
                // any pod hit replace it.
                nearestDistance = nearest.getLocation().distanceTo(ray.getFrom());
            } catch (final Throwable unloadedChunk) {
                // A failed world clip counts as a miss
                nearest = miss(ray);
            }
        }

        // The world answer is all there is when the level has no pods.
        if (!Where.anyPods(level))
            return nearest;

        // Pods overlapping the ray's whole stretch
        final Vec3 from = ray.getFrom();
        final Vec3 to = ray.getTo();
        final LevelState state = LevelState.of(level);
        for (final Pod pod : Where.overlapping(level, new Bounds(from.x, from.y, from.z, to.x, to.y, to.z))) {
            if (pod == rules.skipped())
                continue;

            try {
                final Pose pose = state.poseOf(pod);

                final Vector3dc zoneFrom = pose.toZone(new Vector3d(from.x, from.y, from.z));
                final Vector3dc zoneTo = pose.toZone(new Vector3d(to.x, to.y, to.z));

                // A pod is only clipped when its own zone holds the ray's start, carried into that
                // zone, at that x and z.
                if (Where.pod(level, zoneFrom.x(), zoneFrom.z()) != pod)
                    continue;

                // The clip inside a zone keeps the block, fluid and collision settings of the
                // original ray.
                final ClipContext zoneRay = new ClipContext(Vectors.toMinecraft(zoneFrom), Vectors.toMinecraft(zoneTo), ray.block, ray.fluid, ray.collisionContext);
                final BlockHitResult hit = plain.call(zoneRay);

                final double distance = hit.getLocation().distanceTo(zoneRay.getFrom());

                if (distance < nearestDistance || nearest.getType() == HitResult.Type.MISS) {
                    if (hit.getType() != HitResult.Type.MISS) {
                        // A pod hit is returned as it is, with its location in that pod's zone
                        // coordinates.
                        nearest = hit;
                        nearestDistance = distance;
                    }
                }
            } catch (final Throwable e) {
                // A pod whose clip fails is left out
            }
        }

        return nearest;
    }

    private static BlockHitResult miss(final ClipContext ray) {
        final Vec3 back = ray.getFrom().subtract(ray.getTo());
        // The face points back toward the ray's start, and the block is the one holding the ray's
        // end.
        return BlockHitResult.miss(ray.getTo(), Direction.getApproximateNearest(back.x, back.y, back.z), BlockPos.containing(ray.getTo()));
    }

    /**
     * The ray as it is asked of the world, with each end inside a pod put out into the world
     */
    private static ClipContext rayInTheWorld(final Level level, final ClipContext ray) {
        final LevelState state = LevelState.of(level);

        ClipContext result = ray;

        final Pod fromIn = Where.pod(level, ray.getFrom());
        if (fromIn != null)
            result = new ClipContext(state.poseOf(fromIn).toWorld(ray.getFrom()), result.getTo(), ray.block, ray.fluid, ray.collisionContext);

        final Pod toIn = Where.pod(level, ray.getTo());
        if (toIn != null)
            result = new ClipContext(result.getFrom(), state.poseOf(toIn).toWorld(ray.getTo()), ray.block, ray.fluid, ray.collisionContext);

        return result;
    }
}
