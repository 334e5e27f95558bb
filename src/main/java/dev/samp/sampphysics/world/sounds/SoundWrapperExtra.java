/*
 * Lets a sound store and return the PodSound that wraps it.
 */
package dev.samp.sampphysics.world.sounds;

public interface SoundWrapperExtra {
    void setWrappingSound(PodSound sound);

    PodSound wrappingSound();
}
