package dev.samp.sampphysics.api;

import org.joml.Vector3d;

/**
 * A joint between two bodies.
 */
public interface Link {

  /** Whether the link still exists. */
  boolean isAlive();

  /** Removes the link. */
  void remove();

  /** Whether the two linked bodies may collide with each other. */
  void allowContacts(boolean allow);

  /**
   * Reads the impulses of the link into the two vectors.
   */
  void readImpulses(Vector3d pushInto, Vector3d twistInto);
}
