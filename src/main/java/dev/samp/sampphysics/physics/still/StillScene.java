/*
 * A physics scene that simulates nothing: opening, closing, ticking, stepping and pod add, remove
 * and weight calls all do nothing, and every pod keeps the pose stored on it. `motionOf` hands out
 * a fresh `Standing` per call, which always reports zero velocity and spin, ignores pushes and
 * impulses, and changes a pod only through `moveTo`, which writes into the pod's own pose.
 * `readPose` then copies that same stored pose back out, so whatever `moveTo` wrote is exactly
 * what gets read.
 */
package dev.samp.sampphysics.physics.still;

import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.physics.Scene;
import dev.samp.sampphysics.physics.SolverTuning;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.physics.joints.JointPlan;
import dev.samp.sampphysics.pod.LivePod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Scene with no dynamics: every pod stays exactly where it was stored. */
public final class StillScene implements Scene {
    @Override
    public int newSlot() {
        // Every body gets slot 0, since no per-body state is kept here.
        return 0;
    }

    @Override
    public @Nullable SlideLink join(@Nullable PhysicsBody first, @Nullable PhysicsBody second, JointPlan plan) {
        // Self-joins and world-joins are still checked before returning, so bad joint requests
        // fail the same way here as in a simulating scene; any other request just gets null,
        // meaning no link.
        JointPlan.refuseSelfOrWorld(first, second);
        return null;
    }

    @Override
    public void open(Vector3dc gravity, double dragPerSecond, SolverTuning tuning) {
    }

    @Override
    public void close() {
    }

    @Override
    public Terrain terrain() {
        // With no terrain, pods here have nothing to collide with.
        return Terrain.NONE;
    }

    @Override
    public void addPod(LivePod pod, Pose first) {
    }

    @Override
    public void removePod(LivePod pod) {
    }

    @Override
    public void weightChanged(LivePod pod) {
    }

    @Override
    public void startTick() {
    }

    @Override
    public void step(double dt) {
    }

    @Override
    public void finishTick() {
    }

    @Override
    public Motion motionOf(PhysicsBody body) {
        // A new record is built on each call; it holds nothing but the body, so separate instances
        // behave the same.
        return new Standing(body);
    }

    /** Motion of a body that never moves on its own; only {@link #moveTo} changes its pose. */
    private record Standing(PhysicsBody body) implements Motion {
        @Override
        public void push(Vector3dc push, Vector3dc twist, boolean wake) {
        }

        @Override
        public void addVelocity(Vector3dc linearChange, Vector3dc angularChange) {
        }

        @Override
        public void impulseAt(Vector3dc zonePoint, Vector3dc impulse) {
        }

        @Override
        public Vector3d velocity(Vector3d linear) {
            // Zeroes the caller's vector and returns it, so callers can pass a scratch vector and
            // use the result inline.
            return linear.zero();
        }

        @Override
        public Vector3d spin(Vector3d angular) {
            return angular.zero();
        }

        @Override
        public void moveTo(Vector3dc position, Quaterniondc rotation) {
            // Only live pods have a pose here to write into; any other body is left as it is.
            if (body instanceof LivePod pod) {
                pod.pose().position().set(position);
                pod.pose().rotation().set(rotation);
            }
        }

        @Override
        public void wake() {
        }
    }

    @Override
    public Pose readPose(LivePod pod, Pose into) {
        // Copies the stored pose into the caller's `into` rather than handing out the pod's own
        // object.
        return into.set(pod.pose());
    }
}
