package dev.samp.sampphysics.riders;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public final class PodTurn {
    private PodTurn() {}

    /** The yaw change, in degrees, from {@code before} to {@code now}. */
    public static float yawDegrees(Quaterniondc before, Quaterniondc now) {
        // The rotation that carries before onto now, as now times the inverse of before.
        Quaterniond q = now.div(before, new Quaterniond());
        
        // approximates the yaw angle from the y and w components of the change
        return (float) Math.toDegrees(2 * q.y / q.w);

    }
}
