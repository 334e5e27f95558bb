/*
 * Tells whether a pod left by being unloaded or by being removed.
 */
package dev.samp.sampphysics.pod;

public enum RemovalKind {
    UNLOADED,
    REMOVED
}
