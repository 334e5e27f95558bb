package dev.samp.sampphysics.world;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Sends packets heard from inside pods.
 */
public final class Hearing {
    private Hearing() {
    }

    /**
     * Sends a packet from a position in a pod to every player within reach of it, measured in the world
     *
     * @return true when the position is in a pod and has been taken care of here; false lets the caller send as usual
     */
    public static boolean broadcastFromPod(final MinecraftServer server, final List<ServerPlayer> players, @Nullable final Player except, final double x, final double y, final double z, final double maxDistance, final ResourceKey<Level> dimension, final Packet<?> packet) {
        final ServerLevel from = server.getLevel(dimension);
        // Only x and z are used to find the pod.
        if (from == null || Where.pod(from, x, z) == null)
            return false;

        // Squared distances are compared, so no square root is taken; a player exactly at
        // maxDistance is not reached.
        final double reachSquared = maxDistance * maxDistance;
        for (final ServerPlayer receiver : players) {
            if (receiver == except)
                continue;

            final Level level = receiver.level();
            if (level.dimension() != dimension || Seen.apartSquared(level, receiver.position(), x, y, z) >= reachSquared)
                continue;

            receiver.connection.send(packet);
        }

        // True even when no one was in reach, so the caller does not send the packet again.
        return true;
    }
}
