package dev.samp.sampphysics.api;

/**
 * A pose that holds its own copy of position, rotation and pivot. The mutators return
 * {@code this}.
 */
public final class PoseCopy implements PodPose {

    /**
     * The getters hand out these fields themselves. Changing a returned vector or quaternion
     * changes this pose.
     */
    private final org.joml.Vector3d position = new org.joml.Vector3d();
    private final org.joml.Quaterniond rotation = new org.joml.Quaterniond();
    private final org.joml.Vector3d pivot = new org.joml.Vector3d();

    /** An empty copy. */
    public PoseCopy() {
    }

    /** A copy of the given pose. */
    public PoseCopy(PodPose copyOf) {
        set(copyOf);
    }

    /** Sets this to the pose a fraction {@code t} of the way from one pose to another. */
    public PoseCopy blend(PodPose from, PodPose to, double t) {
        from.position().lerp(to.position(), t, position);
        // nlerp blends and then normalizes. It is cheap, but it does not turn at an even angular
        // speed. t = 0 gives from and t = 1 gives to.
        from.rotation().nlerp(to.rotation(), t, rotation);
        from.pivot().lerp(to.pivot(), t, pivot);
        return this;
    }

    @Override
    public org.joml.Vector3d position() {
        return position;
    }

    @Override
    public org.joml.Quaterniond rotation() {
        return rotation;
    }

    @Override
    public org.joml.Vector3d pivot() {
        return pivot;
    }

    /** Copies the given pose into this. */
    public PoseCopy set(PodPose copyOf) {
        position.set(copyOf.position());
        rotation.set(copyOf.rotation());
        pivot.set(copyOf.pivot());
        return this;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "PoseCopy[at %s, turned %s, around %s]",
                position, rotation, pivot);
    }
}
