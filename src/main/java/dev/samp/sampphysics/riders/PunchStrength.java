package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.pod.LivePod;

import org.joml.Vector3dc;

final class PunchStrength {
    // Below one kilogram a cubic curve rising with START_SLOPE at zero and SLOPE_AT_ONE at one;
    // above it a shifted square root continuing with SLOPE_AT_ONE.
    private static final double START_SLOPE = 1.75;
    private static final double SLOPE_AT_ONE = 0.8;
    private static final double ROOT_SCALE = 2;
    private static final double ROOT_POWER = 1.0 / ROOT_SCALE;
    // shift of the root so that its slope at one is SLOPE_AT_ONE
    private static final double ROOT_SHIFT = Math.pow(SLOPE_AT_ONE, -ROOT_SCALE);
    // value of the shifted root at one
    private static final double ROOT_AT_ONE = Math.pow(SLOPE_AT_ONE, -ROOT_SCALE * ROOT_POWER);

    private PunchStrength() {}

    static double against(LivePod pod, Vector3dc at, Vector3dc along) {
        // The inverse of the give is used as a mass; a give of zero makes it infinite, and so does
        // the strength.
        return taken(1 / pod.weights().give(at, along))
            * EngineOptions.PUNCH_FORCE.getAsDouble();
    }

    /**
     * The curve passes through 0 at zero and 1 at one: 0.5 kg gives about 0.619, and 4 kg gives
     * about 2.772. ROOT_SHIFT is 1.5625 and ROOT_AT_ONE is 1.25.
     */
    static double taken(double kilograms) {
        double k = kilograms - 1;

        // 0.5499999999999998 is the cubic term giving START_SLOPE at zero
        return kilograms >= 1
                ? 2 * (Math.pow(k + ROOT_SHIFT, ROOT_POWER) - ROOT_AT_ONE) + 1
                : ((0.5499999999999998 * k + SLOPE_AT_ONE - 1) * k + 1)
                    * kilograms;
             
    }
}
