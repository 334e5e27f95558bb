package dev.samp.sampphysics.physics.floating;

import dev.samp.sampphysics.geometry.BodyMaths;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The air's hold on a cloud of floating blocks, read at six points placed to match the cloud's
 * spread, so the holding varies over it.
 */
final class CloudAir {
    /** Six points at plus and minus this times each width carry the cloud's own spread. */
    private static final double STRETCH = Math.sqrt(3.0);
    /**
     * Scratch shared by every call, so calls must not overlap across threads or nest. WIDTHS holds
     * three offset columns, x,y,z each.
     */
    private static final double[] WIDTHS = new double[9];
    private static final Matrix3d HOLD = new Matrix3d();
    private static final Matrix3d SPREAD_TURNED = new Matrix3d();
    private static final Matrix3d TURNED_SPREAD = new Matrix3d();
    private static final Matrix3d TURNING = new Matrix3d();
    private static final Matrix3d EASE = new Matrix3d();
    private static final Matrix3d CALM_SPREAD = new Matrix3d();
    private static final Matrix3d SCRATCH = new Matrix3d();
    private static final Vector3d FLOW = new Vector3d();
    private static final Vector3d EASED_FLOW = new Vector3d();
    private static final Vector3d CALM_MIDDLE = new Vector3d();
    private static final Vector3d POINT = new Vector3d();
    private static final Vector3d POINT_FLOW = new Vector3d();
    private static final Vector3d FORCE = new Vector3d();
    private static final Vector3d TWIST = new Vector3d();

    private CloudAir() {}

    /**
     * Add the air's hold on a cloud: the moving resistance over the whole cloud and, when a calm
     * speed is set, the calm resistance weighted by a Gaussian in the flow speed, averaged over the
     * cloud's spread and read about the part of the cloud that moves slowest.
     */
    static void add(FloatingFile.AirHold air, double weight, Vector3dc middle, Matrix3dc spread, Vector3dc pull,
            Vector3dc speed, Vector3dc spin, Vector3d pushInto, Vector3d twistInto) {
        if (!air.moving().isNone()) {
            onPoints(holdPerPoint(pull, air.moving(), weight), middle, spread, speed, spin, pushInto, twistInto);
        }
        // A calm speed of zero or below turns the calm part off.
        if (air.calmBelow() <= 0 || air.calm().isNone()) {
            return;
        }
        // Example: calmBelow 2 gives 0.75. At a flow of 2 the weight is exp(-1.5), about 0.22.
        double sharpness = 3.0 / (air.calmBelow() * air.calmBelow());
        // FLOW is the flow at the middle: speed plus spin × middle.
        spin.cross(middle, FLOW).add(speed);
        // The cross-product matrix, so TURNING·r = spin × r. It carries how the flow changes
        // across the cloud.
        TURNING.set(0.0, spin.z(), -spin.y(), -spin.z(), 0.0, spin.x(), spin.y(), -spin.x(), 0.0);
        TURNING.mul(spread, TURNED_SPREAD);
        TURNED_SPREAD.transpose(SPREAD_TURNED);
        TURNED_SPREAD.mul(TURNING.transpose(SCRATCH), EASE).scale(sharpness);
        // EASE = I + sharpness·W S Wᵀ. Its determinant widens the Gaussian averaged over the
        // cloud.
        EASE.m00 += 1.0;
        EASE.m11 += 1.0;
        EASE.m22 += 1.0;
        // Read before invert, which overwrites EASE.
        double widening = EASE.determinant();
        EASE.invert();
        EASE.transform(FLOW, EASED_FLOW);
        double calm = Math.exp(-0.5 * sharpness * FLOW.dot(EASED_FLOW)) / Math.sqrt(widening);
        // Moves the middle toward the slowest-moving part of the cloud.
        SPREAD_TURNED.transform(EASED_FLOW, CALM_MIDDLE).mul(-sharpness).add(middle);
        // Narrows the spread by the same Gaussian weighting.
        SPREAD_TURNED.mul(EASE, SCRATCH).mul(TURNED_SPREAD).scale(-sharpness);
        CALM_SPREAD.set(spread).add(SCRATCH);
        onPoints(holdPerPoint(pull, air.calm(), weight * calm), CALM_MIDDLE, CALM_SPREAD, speed, spin, pushInto,
                twistInto);
    }

    /** The hold of this resistance along and across the pull, a sixth of it at each reading point. */
    private static Matrix3d holdPerPoint(Vector3dc pull, FloatingFile.Resist resist, double weight) {
        // -across on every axis, then (across - along) added along the pull, so the pull axis gets
        // -along. With no pull, only across applies.
        HOLD.identity().scale(-resist.acrossPull());
        double pullSquared = pull.lengthSquared();
        if (pullSquared > 0.0) {
            BodyMaths.addScaledOuter(pull, pull, (resist.acrossPull() - resist.alongPull()) / pullSquared, HOLD);
        }
        // Split over the six reading points of onPoints.
        return HOLD.scale(weight / 6.0);
    }

    /** The hold at every reading point, each carried by the flow where it lies. */
    private static void onPoints(Matrix3dc hold, Vector3dc middle, Matrix3dc spread, Vector3dc speed, Vector3dc spin,
            Vector3d pushInto, Vector3d twistInto) {
        widthsOf(spread);
        for (int width = 0; width < 9; width += 3) {
            for (int side = -1; side <= 1; side += 2) {
                // Points at middle ± each column. With the √3 stretch they reproduce the spread
                // exactly: each pair gives 2·3·c·cᵀ/6 = c·cᵀ.
                POINT.set(WIDTHS[width], WIDTHS[width + 1], WIDTHS[width + 2]).mul(side).add(middle);
                spin.cross(POINT, POINT_FLOW).add(speed);
                hold.transform(POINT_FLOW, FORCE);
                pushInto.add(FORCE);
                // Twist about the point the middle is measured from.
                twistInto.add(POINT.cross(FORCE, TWIST));
            }
        }
    }

    /** Three offsets out from the middle: the columns of the spread's Cholesky factor, stretched. */
    private static void widthsOf(Matrix3dc spread) {
        // Clamping and the zero guards turn a flat or slightly negative spread into zero widths
        // instead of NaN.
        double l11 = Math.sqrt(Math.max(spread.m00(), 0.0));
        double l21 = l11 > 0 ? spread.m01() / l11 : 0.0;
        double l31 = l11 > 0 ? spread.m02() / l11 : 0.0;
        double l22 = Math.sqrt(Math.max(spread.m11() - l21 * l21, 0.0));
        double l32 = l22 > 0 ? (spread.m12() - l31 * l21) / l22 : 0.0;
        double l33 = Math.sqrt(Math.max(spread.m22() - l31 * l31 - l32 * l32, 0.0));
        WIDTHS[0] = l11 * STRETCH;
        WIDTHS[1] = l21 * STRETCH;
        WIDTHS[2] = l31 * STRETCH;
        WIDTHS[3] = 0.0;
        WIDTHS[4] = l22 * STRETCH;
        WIDTHS[5] = l32 * STRETCH;
        WIDTHS[6] = 0.0;
        WIDTHS[7] = 0.0;
        WIDTHS[8] = l33 * STRETCH;
    }
}
