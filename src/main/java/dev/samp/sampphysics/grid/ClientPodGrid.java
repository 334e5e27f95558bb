package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.ClientOptions;
import dev.samp.sampphysics.client.ServerClock;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The pod grid on the game client. Its pods are {@link DrawnPod}s, and it also keeps a clock that
 * follows the server's ticks.
 */
public class ClientPodGrid extends PodGrid {
  /** Follows the server's ticks, lagging by the configured snapshot delay. */
  private final ServerClock clock = new ServerClock(ClientOptions.SNAPSHOT_DELAY::getAsDouble);

  public ClientPodGrid(Level level, int sideBits, int zoneBits, int cornerX, int cornerZ) {
    super(level, sideBits, zoneBits, cornerX, cornerZ);
  }

  @Override
  public List<DrawnPod> allPods() {
    // The unchecked cast holds because every loaded pod comes from make, which here builds only
    // DrawnPods.
    return (List<DrawnPod>) super.allPods();
  }

  public ServerClock clock() {
    return clock;
  }

  /** The drawn pod at one cell, or {@code null} if it is empty or is not a drawn pod. */
  @Nullable
  public DrawnPod drawnAt(long cell) {
    // The cell is packed like a ChunkPos long, but its x and z are cell coordinates, not chunk
    // ones.
    return cells().podAt(ChunkPos.getX(cell), ChunkPos.getZ(cell)) instanceof DrawnPod pod ? pod : null;
  }

  @Override
  public ClientLevel getLevel() {
    return (ClientLevel) super.getLevel();
  }

  @Override
  public void tick() {
    // The clock advances first, so pods ticked in super.tick read this tick's time. It steps by
    // the level's current tick rate.
    clock.tick(getLevel().tickRateManager().tickrate());
    super.tick();
  }

  @Override
  protected Pod make(int zoneX, int zoneZ, Pose start, UUID id) {
    return new DrawnPod(getLevel(), id, zoneX, zoneZ, start);
  }
}
