package dev.samp.sampphysics.riders.standing;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.PodSupport;
import dev.samp.sampphysics.riders.Rider;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * So someone holding at the edge of a pod stops at it instead of stepping off into nothing.
 * <p>
 * The movement is judged in the footing's yaw frame, checking for support straight below the moved hitbox.
 */
public final class PodEdges {
    /** The granularity by which the movement is stepped back. */
    private static final double EDGE_STEP = 0.05;

    private PodEdges() {}

    /**
     * The wanted movement, with anything that would carry you off the edge taken out.
     * <p>
     * Each axis is first shortened on its own until it keeps support, then both together while
     * the combined move would still drop off.
     */
    public static Vec3 holdEdge(Player player, Vec3 wanted, float drop) {
        final var rider = Rider.of(player);
        // Assumes a footing; callers check mayHoldEdge first, which requires one.
        final Pod pod = rider.footing();
        // Work in the yaw frame of the footing's last pose.
        final Vector3d local = new Vector3d(wanted.x, 0, wanted.z);
        // Only the yaw of the last pose is used; pitch and roll are ignored.
        final Quaterniondc footingYaw = new Quaterniond()
                .rotateY(pod.lastPose().rotation().getEulerAnglesYXZ(new Vector3d()).y);
        footingYaw.transformInverse(local);

        double x = local.x;
        double z = local.z;
        // Each axis shrinks toward zero by 0.05 per try, e.g. 0.12, 0.07, 0.02, 0.
        final double stepX = Math.signum(x) * EDGE_STEP;
        final double stepZ = Math.signum(z) * EDGE_STEP;
        // Each loop also stops after at most 256 tries.
        for (int i = 0; x != 0 && dropsOff(player, x, 0, drop, footingYaw) && ++i < 256;) {
            x = Math.abs(x) > EDGE_STEP ? x - stepX : 0; // (abs(stepX) < abs(x), so we will terminate.)
        }
        for (int i = 0; z != 0 && ++i < 256 && dropsOff(player, 0, z, drop, footingYaw);) {
            z = Math.abs(z) > EDGE_STEP ? z - stepZ : 0; // (abs(stepZ) < abs(z), so we will terminate.)
        }
        // Only runs when both axes are still non-zero. Once either reaches 0 the loop ends,
        // because the single-axis moves already keep support.
        for (int i = 0; x != 0 && z != 0 && ++i < 256 && dropsOff(player, x, z, drop, footingYaw);) {
            x = Math.abs(x) > EDGE_STEP ? x - stepX : 0; // (abs(stepX) < abs(x), so we will terminate.)
            z = Math.abs(z) > EDGE_STEP ? z - stepZ : 0; // (abs(stepZ) < abs(z), so we will terminate.)
        }
        // Back from the footing frame to world space; the vertical motion is passed through
        // unchanged.
        footingYaw.transform(local.set(x, 0, z));
        return new Vec3(local.x, wanted.y, local.z);
    }

    /**
     * Whether this motion should be checked for the edges at all: a pod has to be underfoot, the
     * player not flying or moving up, and the motion their own.
     */
    public static boolean mayHoldEdge(Player player, Vec3 wanted, MoverType cause) {
        // !(wanted.y > 0) also lets a NaN vertical motion through.
        return Rider.of(player).footing() != null && !player.getAbilities().flying
                && !(wanted.y > 0)
                && (cause == MoverType.SELF || cause == MoverType.PLAYER);
    }

    /**
     * Whether moving the player by the given amount in the footing's frame leaves nothing to
     * support them within the drop.
     */
    private static boolean dropsOff(Player player, double x, double z, float drop, Quaterniondc footingYaw) {
        final Vector3d direction = footingYaw.transform(new Vector3d(x, 0, z));
        final AABB box = player.getBoundingBox();
        // Reach slightly below the drop.
        final AABB down = new AABB(
                box.minX + direction.x, box.minY - drop - 1.0e-5f, box.minZ + direction.z,
                box.maxX + direction.x, box.minY, box.maxZ + direction.z);
        return PodSupport.supportFor(player.level(), down) == null;
    }
}
