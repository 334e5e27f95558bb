package dev.samp.sampphysics.riders.standing;

import dev.samp.sampphysics.grid.PodCollisions;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.LevelState;
import dev.samp.sampphysics.world.Seen;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Entity movement against pods: colliding with them, being carried by them and bumping into them.
 */
public final class PodMoves {
    /** Squared length below which a ride motion is ignored. */
    private static final double STILL = Math.pow(1.0e-6, 2.0);
    /** Squared length below which carried velocity is dropped. */
    private static final double BARELY = 1.0e-7;
    /** Impact speed above which a side contact bumps the entity. */
    private static final double BUMP_FROM = 0.15;

    private PodMoves() {}

    /**
     * Bookkeeping after a living entity traveled: applies the ride motion, bumps from side contacts
     * and decays the carried velocity.
     */
    public static void afterTravel(LivingEntity entity, boolean inWater) {
        final var rider = Rider.of(entity);
        final PodCollisions.CollisionOutcome outcome = rider.collision();
        final Vector3d carried = rider.carriedVelocity();
        // Riding means the collision produced a ride motion this tick.
        final boolean ride = outcome != null && outcome.rideMotion != null;

        // Movement from a pod pushing the entity, not its own intent.
        if (ride && !entity.isSpectator()) {
            final Vec3 motion = outcome.rideMotion;
            // The position is clipped by world collision, but carried keeps the unclipped ride
            // motion.
            entity.setPos(entity.position().add(rider.collideAsVanilla(motion)));
            carried.set(motion.x, motion.y, motion.z);
        }

        if (outcome != null && outcome.firstContacts != null) {
            for (Map.Entry<Pod, PodCollisions.FirstContact> contact : outcome.firstContacts.entrySet()) {
                // Only side contacts bump, and not with the pod that carried the entity before.
                if (!contact.getValue().fromSide() || contact.getKey() == outcome.carriedByBefore) {
                    continue;
                }
                bump(entity, outcome.velocityBeforeHit, contact.getKey(), contact.getValue(), carried);
            }
        }

        // Carried velocity is cleared once its length is about 3.2e-4 or less, that is 1e-7
        // squared.
        if (carried.lengthSquared() <= BARELY) {
            carried.zero();
        }
        // Friction only applies off a ride; while riding, carried is reset from the ride motion
        // each tick.
        if (!ride && carried.lengthSquared() > BARELY) {
            slowDown(entity, carried, inWater);
        }
    }

    /**
     * Collides a motion with pods and then with the world, updating the footing and collision flags.
     */
    public static Vec3 collide(Entity entity, Vec3 move) {
        final var rider = Rider.of(entity);
        Vec3 localRide = Vec3.ZERO;
        // Non-living entities collide with no carried velocity.
        if (entity instanceof LivingEntity) {
            Vector3d momentum = rider.carriedVelocity();
            localRide = new Vec3(momentum.x, momentum.y, momentum.z);
        }

        final Pod footing = rider.footing();
        final Vec3 velocity = entity.getDeltaMovement();
        final PodCollisions.CollisionOutcome outcome = PodCollisions.collide(entity, move, localRide,
                LevelState.of(entity.level()).scratch());
        // Stored for afterTravel, which skips bumps with the previous footing and measures impact
        // from this velocity.
        outcome.carriedByBefore = footing;
        outcome.velocityBeforeHit = velocity;
        rider.setCollision(outcome);
        // Without a carrier, server players keep their footing; every other entity loses it.
        if (outcome.carriedBy != null || entity instanceof ServerPlayer) { // (Server players keep their footing when nothing carries them)
            // Landing on the carrier makes it the new footing.
            if (outcome.carriedBy != null && outcome.verticalCollisionBelow) {
                rider.setFooting(outcome.carriedBy);
            }
        } else {
            rider.setFooting(null);
        }
        final Vec3 allowedMotion = outcome.moveBy;

        // Now that we know how much the pods allow, ask vanilla how much of that the rest of the world allows.
        // If this differs we changed the motion direction or magnitude and should adjust the outcome.
        final Vec3 vanillaMotion = rider.collideAsVanilla(allowedMotion);
        // Mth.equal allows a small tolerance, so tiny rounding differences are not counted as
        // collisions.
        outcome.horizontalCollision |= !Mth.equal(allowedMotion.x, vanillaMotion.x) || !Mth.equal(allowedMotion.z, vanillaMotion.z);
        // If vanilla changed the vertical motion, count it as a vertical collision and leave the pod.
        if (allowedMotion.y != vanillaMotion.y) {
            // Vanilla clipping the vertical motion drops the pod footing, even when the pod had
            // just set it.
            rider.setFooting(null);
            outcome.verticalCollision = true;
        }
        // Also assume if you wanted to move down but were stopped vertically, it was because of the ground.
        outcome.verticalCollisionBelow |= outcome.verticalCollision && move.y < 0;
        // Evaluate if a bump was minor or a horizontal collision.
        if (outcome.horizontalCollision) {
            outcome.minorHorizontalCollision = rider.isMinorBump(vanillaMotion);
        }

        rider.forgetRemovedFooting();
        return vanillaMotion;
    }


    /** Moves non-living entities along with the ride motion of their collision. */
    public static void rideAlong(Entity entity) {
        final var rider = Rider.of(entity);
        final PodCollisions.CollisionOutcome outcome = rider.collision();
        if (outcome == null) {
            return; // Do nothing like vanilla
        }
        // |= keeps a collision vanilla already flagged.
        entity.horizontalCollision |= outcome.hitPodSide; // Mirror back the extra collisions we added.

        // Living entities get their ride motion in afterTravel instead.
        final Vec3 motion = outcome.rideMotion;
        // STILL is 1e-12, so motions shorter than about 1e-6 are ignored.
        if (!(entity instanceof LivingEntity) && motion != null && motion.lengthSqr() > STILL) {
            entity.setPos(entity.position().add(rider.collideAsVanilla(motion)));
        }
    }


    /**
     * Copies the collision flags of the last collision onto the entity, so everything downstream still works.
     * @return True if the collision-flags were set, false otherwise
     */
    public static boolean takeCollisionFlags(Entity entity) {
        final PodCollisions.CollisionOutcome collision = Rider.of(entity).collision();
        if (collision == null) {
            return false;
        }
        entity.horizontalCollision = collision.horizontalCollision;
        entity.verticalCollision = collision.verticalCollision;
        entity.verticalCollisionBelow = collision.verticalCollisionBelow;
        entity.minorHorizontalCollision = collision.minorHorizontalCollision;
        return true;
    }

    /**
     * Reacts to hitting the side of a pod: bouncy blocks push the entity back with a sound, others hurt it on a hard hit.
     * <p>
     * Without a footing, the entity also takes on the pod's motion at the hit spot.
     */
    private static void bump(LivingEntity entity, Vec3 velocityBefore, Pod pod, PodCollisions.FirstContact contact, Vector3d carried) {
        final Vector3d own = new Vector3d(velocityBefore.x, velocityBefore.y, velocityBefore.z).add(carried);
        // 20d / 400d scales the pod motion by 0.05.
        final Vector3d motion = Seen.motionOf(pod, contact.localHitSpot(), new Vector3d()).mul(20d / 400d);
        // diff is the pod's motion relative to the entity.
        final Vector3d diff = own.sub(motion).negate();

        final double impact = contact.directionInWorld().dot(diff);
        // Only impacts above 0.15 count; NaN never does.
        if (!(impact > BUMP_FROM)) {
            return;
        }
        // Keeps only the part along the contact direction, so diff's length equals the impact.
        diff.set(contact.directionInWorld()).mul(-impact);
        if (!contact.bounces()) {
            hitHard(entity, impact);
            return;
        }

        final double speed = diff.length();
        final Player except = entity instanceof Player player ? player : null;
        entity.level().playSound(except, entity.getX(), entity.getY(), entity.getZ(), contact.block().getSoundType().getFallSound(), SoundSource.BLOCKS, 0.75f, 1f);

        final Vector3dc normal = contact.directionInWorld();
        // Pushes back with 65% of the impact speed: 0.4 gives 0.26.
        entity.addDeltaMovement(new Vec3(normal.x(), normal.y(), normal.z()).scale(speed * 0.65));
        // Without a footing, the entity also takes on the pod's motion at the hit spot.
        if (Rider.of(entity).footing() == null) {
            entity.addDeltaMovement(new Vec3(motion.x, motion.y, motion.z));
        }
    }

    /**
     * Hurts the entity for flying into a wall when the impact is hard enough, with a fall sound.
     */
    private static void hitHard(LivingEntity entity, double impact) {
        // No damage up to an impact of 2/3. Impact 1 deals 4 with the small sound, and impact 1.5
        // deals 10 with the big one.
        float damage = (float) (impact * 12.0 - 8.0);
        if (!(damage > 0)) {
            return;
        }
        entity.playSound(damage > 4 ? entity.getFallSounds().big() : entity.getFallSounds().small(), 1f, 1f);
        // The sound plays on both sides, but damage is dealt only on the server.
        if (entity.level() instanceof ServerLevel level) {
            entity.hurtServer(level, entity.damageSources().flyIntoWall(), damage);
        }
    }

    /** Friction applied to the carried velocity. */
    private static void slowDown(LivingEntity entity, Vector3d carried, boolean inWater) {
        if (entity.verticalCollision || entity.onGround()) {
            // Ground contact removes vertical carried velocity entirely.
            carried.mul(0.7, 0, 0.7);
        }
        if (entity.horizontalCollision) {
            carried.mul(0.8, 0.6, 0.8);
        }
        if (entity instanceof Player player && player.getAbilities().flying) {
            carried.mul(0.9);
        }
        if (inWater) {
            carried.mul(0.9);
        }
        // Always applied. On ground, horizontal speed keeps 0.7 × 0.99 = 0.693 per tick.
        carried.mul(0.99);
        if (Math.abs(carried.y) < 0.01) {
            carried.y = 0;
        }
    }
}
