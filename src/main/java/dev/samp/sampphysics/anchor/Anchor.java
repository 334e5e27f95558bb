/*
 * Records one saved return point: whether it lies on a pod, that pod's id, the position, and a
 * world position kept for when the pod cannot be found. The two accessors are written out only to
 * mark their values as nullable.
 */
package dev.samp.sampphysics.anchor;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * One spot a player can come back to when they rejoin.
 *
 * @param at       the spot in the pod's zone for an anchor on a pod, and a plain world position for one in the world
 * @param fallback the world position to use when the pod cannot be found, kept only while the pod was never saved
 */
public record Anchor(boolean onPod, @Nullable UUID pod, Vector3d at, @Nullable Vector3d fallback) {

    /**
     * An anchor at a plain world position, not on any pod.
     */
    public static Anchor inWorld(Vector3d at) {
        // No pod and no fallback, as a world position needs neither.
        return new Anchor(false, null, at, null);
    }

    @Nullable // Only for anchors on a pod
    public UUID pod() {
        return pod;
    }

    /**
     * @return null for anchors in the world and for anchors on a pod that was saved
     */
    @Nullable
    public Vector3d fallback() {
        return fallback;
    }

}
