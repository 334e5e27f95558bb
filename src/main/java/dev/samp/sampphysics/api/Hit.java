package dev.samp.sampphysics.api;

import net.minecraft.world.phys.Vec3;

/**
 * A hit on a block, as passed to hit reactions.
 */
public record Hit(
    // how fast the two came together
    double speed,

    // the strength of the hit
    double strength,

    // the strength the block needs
    double needed,

    // where they struck, in world space
    Vec3 point,

    // whether the block was on a pod
    boolean onPod) {

  /**
   * How many times the needed strength this hit was, never less than 1; 1 when nothing
   * is needed.
   */
  public double overNeeded() {
    // For example, strength 30 against needed 10 gives 3, while strength 5 against needed 10 gives
    // 1.
    return needed > 0 ? Math.max(1, strength / needed) : 1;
  }
}
