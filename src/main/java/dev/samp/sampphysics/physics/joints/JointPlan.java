package dev.samp.sampphysics.physics.joints;

import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.pod.LivePod;

import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * What a joint is asked for: where each side is pinned, each side's frame, the {@link Kind} of joint and which axes
 * are held. A plan is pure data.
 */
public record JointPlan(
    Kind kind,
    Vector3dc firstAt,
    Vector3dc secondAt,
    Quaterniondc firstFrame,
    Quaterniondc secondFrame,
    Set<Axis> held
) {
    /**
     * What {@link dev.samp.sampphysics.physics.Scene#join} turns a plan into.
     */
    public enum Kind {
        /**
         * The two sides are rigidly joined.
         */
        FIXED,
        /**
         * The two sides are joined with the plan's {@code held} axes.
         */
        SLIDE
    }

    /**
     * Checks that each side's point is given in the right coordinates: a pod's in its zone, anything else outside the
     * zone grid.
     */
    public void check(ServerPodGrid grid, PhysicsBody first, PhysicsBody second) {
        // The first side is checked first, so when both are wrong the error names the first.
        checkPoint(grid, first, firstAt, "first");
        checkPoint(grid, second, secondAt, "second");
    }

    /**
     * A fixed plan with both frames set to {@code turn} and no held axes.
     */
    public static JointPlan fixed(Vector3dc firstAt, Vector3dc secondAt, Quaterniondc turn) {
        // Both frames are the same turn object, not two copies.
        return new JointPlan(Kind.FIXED, firstAt, secondAt, turn, turn, Set.of());
    }

    /**
     * The held axes as bits, {@code 1 << axis.ordinal()} each.
     */
    public int heldBits() {
        int bits = 0;
        for (var axis : held) {
            // Each axis becomes bit 1 << ordinal, for example ordinal 2 gives 4, so reordering
            // Axis changes the bits sent on.
            bits |= 1 << axis.ordinal();
        }
        return bits;
    }

    /**
     * Refuse a joint with the world ({@code null}) on both sides, or the same body on both sides.
     */
    public static void refuseSelfOrWorld(PhysicsBody first, PhysicsBody second) {
        // null stands for the world on that side.
        if (first == null && second == null) {
            throw new IllegalArgumentException("a joint needs a body on at least one side, both sides are the world");
        }
        // A reference comparison. Both null was refused above, so this only catches one body given
        // twice.
        if (first == second) {
            throw new IllegalArgumentException("a body cannot be joined to itself");
        }
    }

    /**
     * A slide plan pinned at the two points with the given frames, holding a copy of {@code held}.
     */
    public static JointPlan slide(Vector3dc firstAt, Vector3dc secondAt, Quaterniondc firstFrame, Quaterniondc secondFrame, Set<Axis> held) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is built with noneOf. Either way the plan holds its own copy, and later changes to the
        // caller's set do not reach it.
        return new JointPlan(Kind.SLIDE, firstAt, secondAt, firstFrame, secondFrame, held.isEmpty() ? EnumSet.noneOf(Axis.class) : EnumSet.copyOf(held));
    }

    /**
     * A pod side's point must lie in that pod's zone; a side that is not a pod must have its point outside the zone
     * grid.
     */
    private static void checkPoint(ServerPodGrid grid, PhysicsBody body, Vector3dc point, String side) {
        // A pod side is given in that pod's block coordinates. Any other side, including the
        // world, is given in world coordinates.
        if (body instanceof LivePod pod) {
            if (!pod.zone().contains(point)) {
                throw new IllegalArgumentException("the " + side + " point is outside the " + side + " pod's zone, give it in that pod's block coordinates");
            }
        } else if (grid.withinGrid(point)) {
            throw new IllegalArgumentException("the " + side + " side is not a pod but its point is inside the zone grid, give it in world coordinates");
        }
    }
}
