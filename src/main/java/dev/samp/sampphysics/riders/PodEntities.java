package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.PhysicsTags;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * How entities other than riders are moved between a pod's zone and the world.
 */
public class PodEntities {
    /** Impulse given back to a pod whose dispenser fires. */
    private static final double DISPENSER_KICK = 1.5;

    /** Places a client-spawned entity whose spawn position lies in a pod's zone into the world. */
    public static void appearInWorld(Entity spawned, ClientboundAddEntityPacket spawn) {
        if (!canMoveOut(spawned)) {
            return;
        }
        // The pod is found from the spawn's x and z only.
        Pod spawnedIn = Where.pod(spawned.level(), spawn.getX(), spawn.getZ());
        if (spawnedIn != null) {
            Vector3d seen = spawnedIn.pose().toWorld(new Vector3d(spawn.getX(), spawn.getY(), spawn.getZ()));
            spawned.snapTo(seen.x, seen.y, seen.z);
        }
    }

    /**
     * Kills an entity tagged to break outside its zone once it no longer
     * touches its pod's zone bounds.
     */
    public static void breakOutsideZone(Entity entity) {
        Pod zoneOwner = Where.pod(entity);
        if (zoneOwner == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (!entity.getType().builtInRegistryHolder().is(PhysicsTags.BREAK_OUTSIDE_ZONE)) {
            return;
        }
        // Half a block of grace: the entity dies only once its box clears the inflated zone
        // bounds.
        AABB zoneBounds = zoneOwner.zone().getBoundingBox().aabb().inflate(0.5);
        if (!entity.getBoundingBox().intersects(zoneBounds)) {
            entity.kill(level);
        }
    }

    /** Entities tagged to stay in a pod never move out. */
    public static boolean canMoveOut(Entity candidate) {
        return !candidate.getType().builtInRegistryHolder().is(PhysicsTags.STAY_IN_POD);
    }

    /** A shot takes on its living shooter's carried velocity. */
    public static void carryShot(Entity shot, Entity shooter) {
        // A seated shooter adds nothing to the shot.
        if (shooter instanceof LivingEntity && Rider.of(shooter).seat() == null) {
            // Not when the shooter is seated.
            Vector3dc carried = Rider.of(shooter).carriedVelocity();
            shot.setDeltaMovement(shot.getDeltaMovement().add(
                    carried.x(),
                    carried.y(),
                    carried.z()
            ));
        }
    }

    /** Pushes the pod holding the muzzle opposite to the facing it fires along. */
    public static void kickShooter(Level level, Position muzzle, Direction facing) {
        if (Where.pod(level, muzzle) instanceof LivePod pod) {
            // Facing east, (1,0,0), gives a kick of (-1.5,0,0) at the muzzle.
            Vector3d kick = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()).mul(-DISPENSER_KICK);
            pod.motion().impulseAt(Vectors.fromMinecraft(muzzle), kick);
        }
    }

    public static void leaveZoneOnSpawn(Entity spawned) {
        // Any failure, errors included, is swallowed here.
        try {
            if (canMoveOut(spawned)) {
                moveOutIfInside(spawned);
            }
        } catch (Throwable e) {
            // Ignored so spawning goes on.
        }
    }

    /** Moves an entity out of the pod whose zone it is in, if any. */
    public static void moveOutIfInside(Entity entity) {
        Pod inside = Where.pod(entity);
        if (inside != null) {
            moveOutOf(inside, entity);
        }
    }

    /**
     * Carries an entity from the pod's zone into the world: its position,
     * its velocity and the direction it faces.
     */
    public static void moveOutOf(Pod from, Entity entity) {
        // Only unpowered hurting projectiles pick up the motion at their spot.
        Vector3d carried = new Vector3d();
        // Only an unpowered hurting projectile picks up the motion at its spot; every other entity
        // carries nothing extra.
        if (entity instanceof AbstractHurtingProjectile hurting && hurting.accelerationPower == 0.0) {
            Seen.motionAt(entity.level(), Vectors.fromMinecraft(entity.position()), carried);
        }
        // The sampled motion is taken at one twentieth.
        carried.mul(0.05);
        Pose pose = from.pose();
        // A falling block is turned about its middle rather than its base.
        Vec3 pivot = entity instanceof FallingBlockEntity
                ? new Vec3(0, entity.getBbHeight() / 2.0, 0) : Vec3.ZERO;
        entity.snapTo(pose.toWorld(entity.position().add(pivot)).subtract(pivot));
        entity.setDeltaMovement(pose.directionToWorld(entity.getDeltaMovement()).add(carried.x, carried.y, carried.z));
        // Aims from the new world position, so this must follow snapTo.
        entity.lookAt(EntityAnchorArgument.Anchor.FEET, pose.directionToWorld(entity.getLookAngle()).add(entity.position()));
        if (entity instanceof AbstractArrow) {
            // Arrows face along their velocity.
            Vec3 flight = entity.getDeltaMovement();
            double sideways = flight.horizontalDistance();
            // Arrow yaw uses atan2(x, z). A flight of (0,0,1) gives yaw 0.
            entity.setYRot((float) (Mth.atan2(flight.x, flight.z) * 180.0 / Mth.PI));
            entity.setXRot((float) (Mth.atan2(flight.y, sideways) * 180.0 / Mth.PI));
        }
    }

    /**
     * Sets the previous position to where the entity was on its footing's
     * last pose, or to its current position when it has no footing.
     */
    public static void resetPreviousPosition(Entity moved) {
        Pod riding = Rider.of(moved).footing();
        Vec3 previous = riding == null
                ? moved.position()
                : riding.lastPose().toWorld(riding.pose().toZone(moved.position()));
        // Both old-position fields are set so interpolation starts from the same point.
        moved.xOld = moved.xo = previous.x;
        moved.yOld = moved.yo = previous.y;
        moved.zOld = moved.zo = previous.z;
    }

    /**
     * Sticks an arrow into a block it hit. On a pod the arrow is backed off
     * slightly along its flight in the pod's frame, turned to that flight,
     * and, on the server when it was still flying, pushes the pod.
     *
     * @param backedOff where vanilla would place it
     * @param inGround  whether the arrow was already in the ground
     * @param place     places the arrow at the given position
     */
    public static void stickInto(AbstractArrow arrow, BlockHitResult hit, Vec3 backedOff,
                                  boolean inGround, Consumer<Vec3> place) {
        Pod struck = Where.pod(arrow.level(), hit.getLocation());
        if (struck == null) { // not on a pod: vanilla's spot
            place.accept(backedOff);
            return;
        }

        Vec3 flight = struck.pose().directionToZone(arrow.getDeltaMovement());
        // Only the server pushes, only for an arrow still in flight, and only on a live pod not
        // yet removed.
        if (!arrow.level().isClientSide() && !inGround && !struck.isRemoved() && struck instanceof LivePod live) {
            // The struck pod takes the arrow's momentum.
            live.motion().impulseAt(arrow.position(), flight);
        }

        // The back-off is 0.05 per axis by the sign of the flight, not along its direction. A
        // flight of (2,-1,0) subtracts (0.05,-0.05,0).
        place.accept(arrow.position().subtract(
                new Vec3(Math.signum(flight.x), Math.signum(flight.y), Math.signum(flight.z)).scale(0.05000000074505806)
        ));

        // Same yaw convention as moveOutOf, with degrees at float precision.
        float yaw = (float) (Mth.atan2(flight.x, flight.z) * LocalView.DEGREES);
        float pitch = (float) (Mth.atan2(flight.y, flight.horizontalDistance()) * LocalView.DEGREES);
        arrow.setYRot(yaw);
        arrow.setXRot(pitch);
        // Previous rotations too, so interpolation doesn't spin.
        arrow.yRotO = yaw;
        arrow.xRotO = pitch;
    }

    /** Turns the entity's velocity into the pod's zone frame. */
    public static void turnIntoPod(Entity entity, Pod pod) {
        entity.setDeltaMovement(pod.pose().directionToZone(entity.getDeltaMovement()));
    }
}
