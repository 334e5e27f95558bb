package dev.samp.sampphysics.api;

/**
 * One of the six degrees of freedom of a pod: three slides and three turns.
 */
public enum Axis {
  /** Sliding along X. */
  SLIDE_X,
  /** Sliding along Y. */
  SLIDE_Y,
  /** Sliding along Z. */
  SLIDE_Z,
  /** Turning about X. */
  TURN_X,
  /** Turning about Y. */
  TURN_Y,
  /** Turning about Z. */
  TURN_Z
}
