package dev.samp.sampphysics.riders.riding;

/** Flag on a packet telling whether it was in a pod. */
public interface InsideFlagExtra {
    /**
     * Read by EntityStickPackets.flaggedInside; false means the packet counts as outside.
     */
    boolean sampphysics$insideZone();

    void sampphysics$setInsideZone(boolean insideZone);
}
