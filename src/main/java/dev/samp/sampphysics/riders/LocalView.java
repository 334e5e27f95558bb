package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.Pod;

import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Runs a query with the entity placed quietly in a pod's zone frame
 * ({@link Rider#placeQuietly placeQuietly}), turned and moving to match, then
 * puts position, rotation and velocity back into the world frame.
 */
public final class LocalView {
    /**
     * Degrees per radian, at float precision.
     */
    static final double DEGREES = 57.2957763671875;
    /**
     * One saved rotation per thread. A nested seenFrom on the same thread overwrites it before the
     * outer exit reads it.
     */
    private static final ThreadLocal<float[]> TURN_BEFORE =
            ThreadLocal.withInitial(() -> new float[3]);

    private LocalView() {}

    /**
     * Asks a question from the pod's frame, putting the frame back the moment
     * it is answered, whatever the answer is.
     */
    public static <T> T seenFrom(Pod pod, Entity who, Supplier<T> look) {
        enter(pod, who);
        // exit runs in finally so the entity is returned to the world frame even when the query
        // throws.
        try {
            return look.get();
        } finally {
            exit(pod, who);
        }
    }

    private static void enter(Pod pod, Entity who) {
        Pose pose = pod.pose();
        Rider.of(who).placeQuietly(pose.toZone(who.position()));
        Vec3 look = pose.directionToZone(who.getLookAngle());

        // Saved so exit restores the exact rotation instead of deriving it back.
        float[] kept = TURN_BEFORE.get();
        kept[0] = who.getXRot();
        kept[1] = who.getYRot();
        kept[2] = who.getYHeadRot();

        Vec3 eye = who.getEyePosition();

        // Turn the entity to face the look direction in the zone frame.
        Vec3 aim = eye.add(look);
        double dx = aim.x - eye.x;
        double dy = aim.y - eye.y;
        double dz = aim.z - eye.z;
        double flat = java.lang.Math.sqrt(dx * dx + dz * dz);
        // Minecraft pitch is negative when looking up. Looking straight up gives atan2(1,0) = 90°,
        // so pitch is -90.
        who.setXRot(Mth.wrapDegrees((float) -(Mth.atan2(dy, flat) * DEGREES)));
        // Yaw 0 faces +Z, hence the -90. A look of (0,0,1) gives atan2(1,0) = 90°, minus 90, so
        // yaw 0.
        who.setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * DEGREES) - 90.0F));
        who.setYHeadRot(who.getYRot());

        // Velocity into the zone frame too.
        who.setDeltaMovement(pose.directionToZone(who.getDeltaMovement()));
    }

    private static void exit(Pod pod, Entity who) {
        Pose pose = pod.pose();
        // Position and velocity go back through the pod's current pose. If the pose changed during
        // the query, they do not return to where they started.
        Rider.of(who).placeQuietly(pose.toWorld(who.position()));
        float[] kept = TURN_BEFORE.get();
        who.setXRot(kept[0]);
        who.setYRot(kept[1]);
        who.setYHeadRot(kept[2]);
        who.setDeltaMovement(pose.directionToWorld(who.getDeltaMovement()));
    }
}
