package dev.samp.sampphysics.api;

/**
 * A material pods can float in, with how it lifts blocks and how calm it is along and
 * across the pull.
 */
public record FloatingMaterial(
    double risePerBlock,

    boolean onlyToBalance,

    boolean fadesWithHeight,

    boolean airFollowsPull,

    double calmBelow,

    double calmAlongPull,
    double calmAcrossPull,
    double movingAlongPull,
    double movingAcrossPull) {

  /** A material that only lifts; every other setting is off or 0. */
  public static FloatingMaterial rising(double risePerBlock, boolean onlyToBalance) {
    // Only the lift and onlyToBalance are set. Both flags are false and all four calm values and
    // calmBelow are 0.
    return new FloatingMaterial(risePerBlock, onlyToBalance, false, false, 0, 0, 0, 0, 0);
  }
}
