package dev.samp.sampphysics.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Parking and saving of pods.
 */
public interface PodStorage {

  // parks a pod at the given chunk
  void park(ServerPod pod, ChunkPos anchor);

  /** Whether the pod with this id is parked. */
  boolean isParked(UUID id);

  /** Takes a parked pod out again.
   *
   * @return the pod, or null */
  @Nullable
  ServerPod unpark(UUID id);

  /** The parked pods. */
  List<SavedPod> parked();

  // the pods saved on disk
  List<SavedPod> onDisk();

  /**
   * Writes a pod at the given chunk.
   *
   * @return the saved pod, or null */
  @Nullable
  SavedPod write(ServerPod pod, ChunkPos anchor);

  /**
   * Reads a saved pod back.
   */
  @Nullable
  SavedPod readBack(SavedPod saved);

  /**
   * Loads a saved pod.
   *
   * @return the loaded pod, or null */
  @Nullable
  ServerPod load(SavedPod saved);
}
