package dev.samp.sampphysics.api;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The physics solver of a server level's pods.
 */
public interface Solver {

    /** The level this solver serves. */
    ServerLevel level();

    /** Whether everything in the solve is at rest. */
    boolean isStill();

    /** Writes the pod's velocity into {@code into} and returns it. */
    Vector3d velocity(ServerPod pod, Vector3d into);

    /** Writes the pod's spin into {@code into} and returns it. */
    Vector3d spin(ServerPod pod, Vector3d into);

    /** Adds velocity to the pod. */
    void addVelocity(ServerPod pod, Vector3dc linear, Vector3dc angular);

    /** Pushes the pod. */
    void push(ServerPod pod, Vector3dc linear);

    /** Wakes the pod. */
    void wake(ServerPod pod);

    /** Moves the pod to the given position and rotation. */
    void moveTo(ServerPod pod, Vector3dc position, Quaterniondc rotation);

    /** Tells the solver that the pod's weight changed. */
    void weightChanged(ServerPod pod);

    /** Reads the pod's pose into the solver. */
    void readPose(ServerPod pod);

    /** Fills {@code into} with the pod's current pose and returns it. */
    PoseCopy poseNow(ServerPod pod, PoseCopy into);

    /**
     * Fixes two pods to each other. Returns {@code null} when no link is made.
     */
    @Nullable Link fix(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstAnchor,
                           Vector3dc secondAnchor, Quaterniondc facing);

    /**
     * Links two pods so they can slide along the given free axes. Returns {@code null} when
     * no link is made.
     */
    @Nullable SlideLink slide(@Nullable ServerPod first, @Nullable ServerPod second, Vector3dc firstAnchor,
                                  Vector3dc secondAnchor, Quaterniondc firstRotation,
                                  Quaterniondc secondRotation, Set<Axis> frees);
}
