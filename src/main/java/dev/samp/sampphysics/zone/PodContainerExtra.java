package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.grid.PodGrid;

/// Exposes the pod grid that holds the zones.
public interface PodContainerExtra {
    /**
     * Returns the pod grid holding this container's zones.
     */
    PodGrid sampphysics$zoneContainer();
}
