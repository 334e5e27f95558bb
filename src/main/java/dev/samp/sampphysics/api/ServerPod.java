package dev.samp.sampphysics.api;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3dc;
import org.joml.Vector3dc;

/**
 * A server-side pod.
 */
public interface ServerPod extends Pod {

    /** Always the server level. */
    @Override
    ServerLevel getLevel();

    /** Names the pod; {@code null} clears the name. */
    void rename(@Nullable String name);

    /** Free-form data kept with the pod. */
    CompoundTag modData();

    /** Replaces the free-form data (see {@link #modData}). */
    void setModData(CompoundTag data);

    /** Removes the pod. */
    void remove();

    /** Sets the pod's mass in kilograms. */
    void reweigh(float newMassKg);

    /** Re-measures the pod's box. */
    void refreshBox();

    /** Moves the pod to the given pose. */
    void setPose(PodPose pose);

    /** Takes the current pose as the last pose. */
    void snapLastPose();

    /** The id of the pod this one was split from, or {@code null}. */
    @Nullable UUID splitFrom();

    /** Queues a push on a channel. */
    void queuePush(ForceChannel channel, Vector3dc direction);

    /** Queues a twist on a channel. */
    void queueTwist(ForceChannel channel, Vector3dc spin);

    /** Queues a push at an offset on a channel. */
    void queuePushAt(ForceChannel channel, Vector3dc offset, Vector3dc direction);

    /** The pod's mass in kilograms. */
    double kilograms();

    /** The pod's centre of mass, or {@code null} when unknown. */
    @Nullable Vector3dc centreOfMass();

    /** The pod's inertia. */
    Matrix3dc inertia();

    /** The pod's measured velocity. */
    Vector3dc measuredVelocity();
}
