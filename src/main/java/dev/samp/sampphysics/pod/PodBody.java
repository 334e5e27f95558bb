/*
 * Physics state of one live pod: its body slot, floating, measured velocity and spin, queued
 * forces, the motion handle and the counted weight. Forces are queued into a lazily made
 * `ForceLedger` and later passed on to a `Motion` by `sendPushes`. `measure` turns the pose change
 * over one tick into per-second velocity and spin. `step` lets block actors act on the motion and
 * then adds floating forces. Weight stays null until `countWeight` runs, except that `queueAt`
 * counts it on demand.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.api.ForceChannel;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.air.Air;
import dev.samp.sampphysics.physics.floating.PodFloating;
import dev.samp.sampphysics.physics.forces.ForceLedger;
import dev.samp.sampphysics.pod.weight.PodWeight;
import dev.samp.sampphysics.zone.ServerZone;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Physics state of one live pod. */
public final class PodBody {
    private final LivePod pod;
    private final int slot;
    private final PodFloating floating;
    private final Vector3d velocity;
    private final Vector3d spin;
    /**
     * Made on the first queued force; null means nothing was ever queued.
     */
    private @Nullable ForceLedger pushes;
    /**
     * Fetched from the level's physics on first use and then kept.
     */
    private @Nullable Motion motion;
    private @Nullable PodWeight weight;

    PodBody(final LivePod pod, final int slot) {
        this.pod = pod;
        this.slot = slot;
        this.floating = new PodFloating(pod);
        this.velocity = new Vector3d();
        this.spin = new Vector3d();
    }

    public void clearPushes() {
        if (pushes != null) pushes.clear();
    }

    public void countWeight() {
        weight = new PodWeight(pod);
        // Counts over the zone's current block bounds; blocks placed later are not counted until
        // this runs again.
        weight.recount(new FastBlockAccess(pod.getLevel()), pod.zone().getBoundingBox());
    }

    public PodFloating floating() {
        return floating;
    }

    /** Lets the weight follow along by the given share, once it has been counted. */
    public void followWeight(final float part) {
        if (weight != null) weight.follow(part);
    }

    /** Turn this tick's pose change into velocity and spin per second. */
    public void measure(final Pose now, final Pose before) {
        // The position change is written straight into `velocity` and scaled later.
        now.position().sub(before.position(), velocity);
        final Quaterniond turn = now.rotation().difference(before.rotation(), new Quaterniond()).conjugate();
        spin.set(turn.x, turn.y, turn.z);
        // For very small turns the vector part is close to the axis times half the angle, so
        // multiplying by 2/w gives the rotation vector without an unstable normalize; otherwise
        // the unit axis is scaled by the full angle, 2·acos(w).
        if (spin.lengthSquared() <= 1e-15) spin.mul(2.0 / turn.w);
        else spin.normalize().mul(2.0 * org.joml.Math.safeAcos(turn.w));
        // Both values are changes per tick, so multiplying by 20 gives per second: a move of 0.1
        // in one tick gives a velocity of 2.0.
        velocity.mul(20.0);
        spin.mul(20.0);
    }

    public Vector3dc measuredSpin() {
        return spin;
    }

    public Vector3dc measuredVelocity() {
        return velocity;
    }

    public Motion motion() {
        if (motion == null)
            motion = PodPhysics.requireFor(pod.getLevel()).motionOf(pod);
        return motion;
    }

    public void queue(final ForceChannel channel, final Vector3dc force) {
        ledger().push(channel, force);
    }

    public void queueAt(final ForceChannel channel, final Vector3dc offset, final Vector3dc force) {
        // The offset is taken against the counted weight's centre, counted here if not yet done.
        if (weight == null) countWeight();
        ledger().pushAt(channel, offset, force, weight.centre());
    }

    public void queueTwist(final ForceChannel channel, final Vector3dc torque) {
        ledger().twist(channel, torque);
    }

    public void sendPushes(final Motion into) {
        if (pushes != null) pushes.deliver(into);
    }

    public int slot() {
        return slot;
    }

    /** One physics step: the block actors act on the motion, then floating pushes it while busy. */
    public void step(final Motion motion, final double physDt) {
        final ServerZone zone = pod.zone();
        // Block actors act first, so floating sees any velocity they change.
        for (final ActingBlockEntity block : zone.blockActors())
            block.sampphysics$physicsStep(pod, motion, physDt);

        // Floating adds nothing when idle, so no scratch vectors are made.
        if (!floating.isBusy()) return;
        final Vector3d tug = motion.velocity(new Vector3d());
        final Vector3d spin = motion.spin(new Vector3d());
        final Vector3d pull = new Vector3d();
        final Vector3d rotn = new Vector3d();
        // Subtracts `Air.PULL`, scaled by the step length and a fixed factor, from the velocity
        // handed to floating.
        tug.fma(-0.47619047619047616 * physDt, Air.PULL);
        floating.step(physDt, tug, spin, pull, rotn);
        // Passing false means the push does not ask to wake the body.
        motion.push(pull, rotn, false);
    }

    public PodWeight weight() {
        // Null until `countWeight` has run.
        return weight;
    }

    private ForceLedger ledger() {
        if (pushes == null) pushes = new ForceLedger();
        return pushes;
    }
}
