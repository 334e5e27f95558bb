package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;

import org.joml.Matrix4d;

/** A pod's transform, and its world-space box. Two copies so change from last step can be found. */
public final class Placement {
    private final Pose now;
    private final Pose before;
    /** Axis aligned world box of the pod, fit from the zone's local block bounds. Filled by {@link Pod#refreshBounds()}. */
    private final Bounds box;
    /** One step ago's {@link #box}. */
    private final Bounds boxBefore;
    private final Matrix4d scratch;

    Placement(final Pose position) {
        this.now = new Pose(position);
        this.before = new Pose(position);
        // Both boxes stay all zero until the first placeBox; DrawnPod reads a zero previous box as
        // never placed.
        this.box = new Bounds(0, 0, 0, 0, 0, 0);
        this.boxBefore = new Bounds(0, 0, 0, 0, 0, 0);
        this.scratch = new Matrix4d();
    }

    public Pose before() {
        return before;
    }

    public Bounds box() {
        return box;
    }

    public Bounds boxBefore() {
        return boxBefore;
    }

    public Pose now() {
        return now;
    }

    /** Record the current box as last step's. */
    void keepBox() {
        boxBefore.set(box);
    }

    /** Record the current transform as last step's. */
    void keepPose() {
        before.set(now);
    }

    /** Refit the box from the zone's local block bounds, placed by the current transform. */
    void placeBox(final BlockBounds zone) {
        // The old box must be kept before refitting, or boxBefore would equal the new box.
        keepBox();
        box.set(
            zone.minX, zone.minY, zone.minZ, zone.maxX + 1.0, zone.maxY + 1.0, zone.maxZ + 1.0);
        box.toWorld(now, scratch);
    }
}
