package dev.samp.sampphysics.riders;

import net.minecraft.world.level.Level;

/**
 * Every Path handed to PodPathing.followOnPod is cast to this interface, so each must implement
 * it.
 */
public interface PathExtra {
    /**
     * Has this path follow the pod it was found on, in {@code level}.
     */
    void sampphysics$followOnPod(Level level);
}
