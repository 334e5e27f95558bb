package dev.samp.sampphysics.api;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A pod: a moving body made of blocks.
 */
public interface Pod {

  /** Its id. */
  UUID id();

  /** The level it is in. */
  Level getLevel();

  /** Whether it has been removed. */
  boolean isRemoved();

  /** Its current pose. */
  PodPose pose();

  /** Its pose before the current one. */
  PodPose lastPose();

  /** The zone that holds its blocks. */
  PodZone zone();

  /** Its name. */
  String name();

  /** Its box in the world. */
  AABB box();

  /** The velocity of the pod at a world point. */
  Vec3 velocityAt(Vec3 point);

  /** The pose blended between the last and the current one, 0 for the last and 1 for
   * the current, written into the given copy. */
  default PoseCopy poseBetween(double alpha, PoseCopy scratch) {
    // Alpha 0 gives lastPose and 1 gives pose. The result is written into scratch, which lets
    // callers reuse one copy.
    return scratch.blend(lastPose(), pose(), alpha);
  }
}
