package dev.samp.sampphysics.riders.riding;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.PodEntities;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Where;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Decides how incoming entity positions are treated when they land on or in a pod. */
public final class EntityStickPackets {
    /** Marker result telling the caller to ignore the vanilla movement; the rider glides there instead. */
    public static final Vec3 STUCK = new Vec3(Double.NaN, Double.NaN, Double.NaN);

    private EntityStickPackets() {}

    /**
     * Whether a packet was flagged as being in a pod.
     */
    public static boolean flaggedInside(Object fromPacket) {
        // Packets whose class does not implement InsideFlagExtra always count as outside a pod.
        return fromPacket instanceof InsideFlagExtra extra && extra.sampphysics$insideZone();
    }

    /**
     * Handle an incoming entity position.
     * @return null  – Use the unmodified position.<br>
     *         v != STUCK   – Use this position instead.<br>
     *         v == STUCK – Ignore the position; the rider glides to it.
     */
    public static Vec3 handle(ClientLevel level, Entity sender, Vec3 maybePos, boolean insidePod) {
        try { // Prevent the entire movement processing from crashing.
            // Returning null here keeps the held spot untouched, whatever it is.
            if (insidePod || !PodEntities.canMoveOut(sender)) { // Already in a pod, or not allowed out: leave it alone.
                return null;
            }
            final var rider = Rider.of(sender);

            // The spot the rider currently holds in a pod, if any.
            final var heldSpot = rider.heldSpot();

            final Pod pod = Where.pod(level, maybePos);
            if (pod == null) {
                final PodGrid grid = PodGrid.forLevel(level);
                // A position inside the grid but in no pod still sticks, and returns before the
                // held spot is dropped below.
                if (grid != null && grid.withinGrid(BlockPos.containing(maybePos))) {
                    return STUCK;
                }
                // Not in a pod anymore, so stop holding a spot.
                if (rider.heldSpot() != null) {
                    rider.hold(null);
                }
                return null;
            }

            // Entities other than living entities are placed directly at the pod position in the world.
            if (!(sender instanceof LivingEntity)) {
                // The packet position is passed to toWorld as pod-space coordinates, and no held
                // spot is set for non-living entities.
                return pod.pose().toWorld(maybePos);
            }
            // Replacing heldSpot:
            if (heldSpot == null) {
                // If you are in no zone, use the new one
                rider.hold(pod.pose().toZone(sender.position()));
            } else {
                // If you are in a different zone, move the held spot over to the new pod
                final Pod oldPod = Where.pod(level, heldSpot);
                // Within the same pod the held spot stays as it is; only a change of pod
                // re-expresses it, going through world space.
                if (oldPod != null && oldPod != pod) {
                    final var worldPos = oldPod.pose().toWorld(heldSpot);
                    rider.hold(pod.pose().toZone(worldPos));
                }
            }

            rider.glideTo(maybePos, 3);
            return STUCK;
        } catch (Throwable e) {
            // Any failure falls back to the unmodified position, so movement handling goes on.
            return null;
        }
    }
}
