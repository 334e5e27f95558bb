package dev.samp.sampphysics.api;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * A Link that adds moving either end and driving along an axis; Solver.slide returns this type.
 */
public interface SlideLink extends Link {

    /** Moves the link's end on the first pod. */
    void moveFirstEnd(Vector3dc position, Quaterniondc rotation);

    /** Moves the link's end on the second pod. */
    void moveSecondEnd(Vector3dc position, Quaterniondc rotation);

    /** Drives the link along the given axis. */
    void drive(Axis axis, double metresPerSecond, double forceRatio, double replyFactor);
}
