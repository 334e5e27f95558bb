package dev.samp.sampphysics.api;

/**
 * Listens to pods being added and removed.
 */
public interface PodWatcher {

  // a pod was added
  default void added(ServerPod pod) {}

  // a pod was removed; unloaded tells whether it was unloaded
  default void removed(ServerPod pod, boolean unloaded) {}

  // called each tick
  default void tick() {}
}
