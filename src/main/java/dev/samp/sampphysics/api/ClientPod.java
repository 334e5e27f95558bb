/*
 * A pod as seen on the client, in a client level, with its drawn pose.
 */
package dev.samp.sampphysics.api;

import net.minecraft.client.multiplayer.ClientLevel;

public interface ClientPod extends Pod {

  /**
   * Narrows the level type so client callers need no cast.
   */
  @Override
  ClientLevel getLevel();

  /** Its pose as drawn. */
  PodPose drawnPose();

  PodPose drawnPose(float partialTicks);
}
