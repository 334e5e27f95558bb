package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.net.PunchMessage;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One punch, checked and resolved once: where it landed, which way the sparks
 * fly, and which pods get pushed and how hard.
 */
final class Blow {
    private final Vector3d point;
    private final Vector3dc sparks;
    private final Push[] pushes;
    private final int count;
    private final double share;

    private Blow(Vector3d point, Vector3dc sparks, Push[] pushes, int count, double share) {
        this.point = point;
        this.sparks = sparks;
        this.pushes = pushes;
        this.count = count;
        this.share = share;
    }

    /**
     * Builds the blow a punch describes, or nothing when the puncher is not
     * braced, the message is unusable, the target is out of reach or is the
     * puncher's own footing, or a pushed body gives no finite strength.
     */
    @Nullable
    static Blow read(ServerPlayer puncher, PunchMessage message) {
        // The raw swing is checked before the normalize below, so a zero or non-finite swing is
        // never normalized.
        if (!braced(puncher) || !message.spot().isFinite() || !usable(message.swing())) {
            return null;
        }

        LivePod footing = (LivePod) Rider.of(puncher).footing();
        Pod target = Where.pod(puncher.level(), message.block());
        // A pod carrying the puncher is never struck by them.
        if (target == footing || !inReach(puncher, target, footing, message.block())) {
            return null;
        }

        // The hit spot, brought into the struck pod's zone frame.
        Vector3d spot = new Vector3d(message.spot());
        if (target != null) {
            // The message's spot is relative to the struck pod's position: it is offset by that
            // position first, then brought into the zone frame.
            target.pose().toZone(spot.add(target.pose().position()));
        }

        // Safe to normalize: usable() has already required a length of at least 1e-6.
        Vector3d sent = new Vector3d(message.swing()).normalize();
        if (footing != null) {
            footing.pose().directionToWorld(sent);
        }
        // Downward swings are scaled by the configured factor.
        if (sent.y < 0.0) {
            // Only y is scaled, so the swing stops being unit length. With a factor of 0.5, a
            // swing of (0,-1,0) becomes (0,-0.5,0), and every push scales with it.
            sent.y *= EngineOptions.PUNCH_DOWN_FORCE.getAsDouble();
        }
        if (!usable(sent)) { // a swing scaled down to nothing delivers nothing
            return null;
        }

        // Up to two bodies are pushed: the puncher's footing, backwards from
        // their feet, and a struck live pod, along the swing at the hit spot.
        Push[] pushes = new Push[2];
        int count = 0;
        if (footing != null) {
            Vector3d feet = footing.pose().toZone(Vectors.fromMinecraft(puncher.position()));
            // The footing takes the recoil, opposite to the swing, at the puncher's feet.
            pushes[count++] = new Push(footing, feet,
                    footing.pose().directionToZone(sent, new Vector3d()).negate());
        }
        Vector3dc sparks = sent; // world-frame swing unless a live pod is struck
        if (target instanceof LivePod struck) {
            Vector3d onTarget = struck.pose().directionToZone(sent, new Vector3d());
            pushes[count++] = new Push(struck, spot, onTarget);
            sparks = onTarget;
        }

        // The weakest of the pushed bodies sets the share; a body that gives
        // no finite strength means no blow.
        double share = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            share = Math.min(share, PunchStrength.against(pushes[i].pod, pushes[i].at, pushes[i].along));
        }
        if (count > 0 && !Double.isFinite(share)) {
            return null;
        }
        return new Blow(spot, sparks, pushes, count, share);
    }

    /** Pushes every body the blow reaches. */
    void land(double strength) {
        for (int i = 0; i < count; i++) {
            Push push = pushes[i];
            push.pod.motion().impulseAt(push.at,
                    new Vector3d(push.along).mul(strength * share));
        }
    }

    /** Where it landed, in the struck pod's frame when it landed on one. */
    Vector3dc point() {
        return point;
    }

    /** In the struck live pod's frame when there is one, the world's otherwise. */
    Vector3dc sparks() {
        return sparks;
    }

    /** On the ground, in water, flying or climbing. */
    private static boolean braced(ServerPlayer puncher) {
        return puncher.onGround() || puncher.isInWater() || puncher.getAbilities().flying
                || puncher.onClimbable();
    }

    /**
     * The block's centre must lie within the player's interaction range plus
     * some slack, grown by how fast the struck pod moves at that block and by
     * how fast the puncher's footing moves.
     */
    private static boolean inReach(ServerPlayer puncher, @Nullable Pod target,
            @Nullable LivePod footing, BlockPos hit) {
        Vector3d spot = new Vector3d(hit.getX() + 0.5, hit.getY() + 0.5, hit.getZ() + 0.5);
        // Four blocks of slack. A range of 4.5 gives 8.5 before speeds are added.
        double reach = puncher.blockInteractionRange() + 4.0;
        if (target != null) {
            // Motion is measured at the block centre while that centre is still in the zone frame.
            // It is carried to the world only afterwards.
            reach += Seen.motionOf(target, spot, new Vector3d()).length() * 1.0;
            target.pose().toWorld(spot);
        }
        if (footing != null) {
            reach += footing.measuredVelocity().length() * 1.0;
        }
        Vec3 eye = puncher.getEyePosition();
        // Squared distances are compared to avoid a square root. A non-finite reach rejects the
        // punch.
        return Double.isFinite(reach) && spot.distanceSquared(eye.x, eye.y, eye.z) <= reach * reach;
    }

    /** Finite, and pointing somewhere. */
    private static boolean usable(Vector3dc swing) {
        // A squared length of 1e-12 means a length of 1e-6.
        return swing.isFinite() && swing.lengthSquared() >= 1.0e-12;
    }

    /** One body a blow pushes, where, and which way. */
    private record Push(LivePod pod, Vector3dc at, Vector3d along) {}
}
