package dev.samp.sampphysics.world.particles;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The handle a particle offers the engine: its rider, the level it lives in and its landing.
 */
public interface ParticleRide {
    /**
     * ParticleRider.of reads the particle's rider through this method.
     */
    ParticleRider sampphysics$ride();

    /**
     * The level that every rider query, clip and light lookup runs against.
     */
    ClientLevel sampphysics$level();

    /** Called after a move that pushed the particle onto an upward face of a pod. */
    void sampphysics$land();
}
