package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.physics.Motion;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity that acts on the pod it sits on.
 *
 * <p>Every method has a do-nothing default so you override only what you use.
 */
public interface ActingBlockEntity {
    /**
     * Pods linked to this block. Return null when linked to none.
     */
    default @Nullable Iterable<Pod> sampphysics$linkedPods() {
        // Null means no links; callers such as the load group skip a null result.
        return null;
    }

    /**
     * Pods that must load together with the pod this block sits on. By default the
     * {@linkplain #sampphysics$linkedPods() linked ones}.
     */
    default @Nullable Iterable<Pod> sampphysics$loadTogether() {
        // Override this alone when the pods that must load together differ from the linked ones.
        return sampphysics$linkedPods();
    }

    /**
     * Called on each physics step with the pod's motion.
     *
     * @param on     the pod this block sits on
     * @param body   the pod's motion
     * @param physDt the step length
     */
    default void sampphysics$physicsStep(LivePod on, Motion body, double physDt) {
    }

    /**
     * Called on the tick of the pod this block sits on.
     *
     * @param on the pod this block sits on
     */
    default void sampphysics$tickOnPod(LivePod on) {
    }
}
