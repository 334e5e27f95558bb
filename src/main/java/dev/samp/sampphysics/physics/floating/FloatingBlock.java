package dev.samp.sampphysics.physics.floating;

/**
 * One floating block of a pod: which floating kind it is, and the share of a whole block it counts as.
 */
public record FloatingBlock(FloatingFile.Named by, double share) {
}
