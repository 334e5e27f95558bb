package dev.samp.sampphysics.world.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/// A forwarding shim for sounds! This allows a sound to "pretend" like another sound for
/// our purposes.
///
/// It fills in all methods on a sound instance except those tied to position and playing,
/// to use another sound instead.
public interface ForwardingSound extends SoundInstance {

    /**
     * getX, getY and getZ are not forwarded here, so each implementor supplies the position. For
     * example, PodSound maps it through its pod.
     */
    @Override
    default boolean canPlaySound() {
        return wrapped().canPlaySound();
    }

    @Override
    default boolean canStartSilent() {
        return wrapped().canStartSilent();
    }

    @Override
    default Attenuation getAttenuation() {
        return wrapped().getAttenuation();
    }

    @Override
    default int getDelay() {
        return wrapped().getDelay();
    }

    @Override
    default Identifier getIdentifier() {
        return wrapped().getIdentifier();
    }

    @Override
    default float getPitch() {
        return wrapped().getPitch();
    }

    @Override
    default Sound getSound() {
        return wrapped().getSound();
    }

    @Override
    default SoundSource getSource() {
        return wrapped().getSource();
    }

    @Override
    default float getVolume() {
        return wrapped().getVolume();
    }

    @Override
    default boolean isLooping() {
        return wrapped().isLooping();
    }

    @Override
    default boolean isRelative() {
        return wrapped().isRelative();
    }

    /**
     * Every default above calls this on each access and caches nothing, so a change in the wrapped
     * sound shows up on the next call.
     */
    SoundInstance wrapped();
}
