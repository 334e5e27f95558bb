/*
 * Adds one PodSound slot to every AbstractSoundInstance, exposed through SoundWrapperExtra so code
 * holding a vanilla sound instance can find the PodSound linked to it.
 */
package dev.samp.sampphysics.hooks.sounds;

import dev.samp.sampphysics.world.sounds.PodSound;
import dev.samp.sampphysics.world.sounds.SoundWrapperExtra;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** The field the follow sound stashes itself in through {@link SoundWrapperExtra}. */
@Mixin(AbstractSoundInstance.class)
public class SoundWrapping implements SoundWrapperExtra {

    /**
     * Null until setWrappingSound is called; the getter returns it as is.
     */
    @Unique
    private PodSound sampphysics$followingSound;

    @Override
    public PodSound wrappingSound() {
        return sampphysics$followingSound;
    }

    @Override
    public void setWrappingSound(PodSound wrapper) {
        this.sampphysics$followingSound = wrapper;
    }
}
