package dev.samp.sampphysics.world;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.pod.Pod;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;

/**
 * Carries game events, their listeners and occlusion checks across pod zones.
 */
public final class PodGameEvents {

    private PodGameEvents() {
    }

    /**
     * A listener inside a pod listens from its position in the world
     *
     * @return the source to listen with
     */
    public static PositionSource listenFromWorld(final ServerLevel level, final PositionSource source) {
        final Optional<Vec3> listening = source.getPosition(level);
        // A source without a position is left as it is
        if (!listening.isEmpty() && Where.pod(level, listening.get()) != null)
            return new BlockPositionSource(BlockPos.containing(Seen.inWorld(level, listening.get())));

        return source;
    }

    /**
     * Checks occlusion in the world with both ends taken into it, then inside the pods that hold either end
     *
     * @return whether something blocks the way
     */
    public static boolean occludedAcrossPods(final Level level, final Vec3 origin, final Vec3 destination, final Operation<Boolean> occluded) {
        final Vec3 worldOrigin = Seen.inWorld(level, origin);
        final Vec3 worldDestination = Seen.inWorld(level, destination);

        // The world check runs first, and any block there ends the check.
        if (occluded.call(level, worldOrigin, worldDestination))
            return true;

        final Pod from = Where.pod(level, origin);
        final Pod to = Where.pod(level, destination);

        // Both ends in the same pod are checked once more inside its zone. With no pod at either
        // end, only the world check counts.
        if (from == to)
            return from != null && occluded.call(level, origin, destination);

        // Each end inside a pod is checked from that pod's zone
        return (to != null && occluded.call(level, to.pose().toZone(worldOrigin), destination))
                || (from != null && occluded.call(level, from.pose().toZone(worldDestination), origin));
    }

    /**
     * The event is posted once for the world and once for every pod whose zone its radius reaches
     *
     * @param post          the post
     * @param zoneWindow    the part of the pod's zone the current post covers
     */
    public static void postAcrossPods(final ServerLevel level, final Holder<GameEvent> event, final Vec3 position, final GameEvent.Context context, final Operation<Void> post, final LocalRef<BlockBounds> zoneWindow) {
        final Vec3 heardAt = Seen.inWorld(level, position);
        // The first post is made in the world, at the position taken into the world.
        post.call(event, heardAt, context);

        if (!Where.anyPods(level))
            return;

        // The earshot is the event's block in the world, grown by the event's notification radius.
        final Bounds earshot = new Bounds(BlockPos.containing(heardAt)).grow(event.value().notificationRadius());

        // One window, set again for every pod
        final BlockBounds window = new BlockBounds();
        for (final Pod pod : Where.overlapping(level, earshot)) {
            // A box fitted around the earshot after taking it into the zone with the inverted pose
            // matrix.
            final Bounds earshotInZone = new Bounds().fitAround(pod.pose().matrix(new Matrix4d()).invertAffine(), earshot);

            // The same BlockBounds is filled again for every pod, so a listener must not keep it
            // past its post.
            zoneWindow.set(window.set(new Bounds(pod.zone().getBoundingBox()).clipTo(earshotInZone)));
            // Each pod post reuses the world position; only the zone window differs.
            post.call(event, heardAt, context);
        }
    }
}
