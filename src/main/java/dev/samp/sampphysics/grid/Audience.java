package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The players watching one pod, together with the pose, bounds and stillness last sent to them.
 */
public final class Audience {
  private final ServerLevel level;
  /**
   * Holds ids, not players; nothing here drops a watcher who left, so send and watchersOf skip ids
   * they cannot find.
   */
  private final Set<UUID> players;

  private final Pose sentPose;
  private final BlockBounds sentBounds;
  private boolean sentStill;

  public Audience(ServerLevel level) {
    this.level = level;
    players = new ObjectOpenHashSet<>();
    sentPose = new Pose();
    sentBounds = new BlockBounds();
  }

  public Set<UUID> players() {
    return players;
  }

  /** Sends one packet to every watching player, skipping the ones not found in the level. */
  public void send(Packet<?> packet) {
    for (UUID watcher : players) {
      // Only this level is searched, so a watcher in another level gets nothing. Players of a
      // ServerLevel are ServerPlayers, which the cast relies on.
      ServerPlayer online = (ServerPlayer) level.getPlayerByUUID(watcher);
      if (online != null) {
        online.connection.send(packet);
      }
    }
  }

  /**
   * Returned live, not copied; package code updates the sent state in place.
   */
  BlockBounds sentBounds() {
    return sentBounds;
  }

  Pose sentPose() {
    return sentPose;
  }

  boolean sentStill() {
    return sentStill;
  }

  void sentStill(boolean still) {
    sentStill = still;
  }
}
