/*
 * Swaps a sound for the instance PodSound.followPod returns as it starts playing. On each in-game
 * sound tick, a PodSound updates its channel after its own tick. On stop, the sound the caller
 * holds is mapped to its follower with PodSound.followerOf before it is stopped. Channel work is
 * queued through the handle found in the engine's instanceToChannel map, so it runs where the
 * channel lives rather than on the calling thread.
 */
package dev.samp.sampphysics.hooks.sounds;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.world.sounds.PodSound;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Sounds played in a pod follow it: wrapped on play, moved on tick, let go on stop. */
@Mixin(SoundEngine.class)
public abstract class SoundsFollowPods {
    /**
     * The engine's own map from playing instance to channel. Because play receives the swapped
     * instance, a PodSound is the key here, not the sound it wraps.
     */
    @Shadow
    @Final
    private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    /** A sound in a pod is played as a PodSound instead. */
    @ModifyVariable(method = "play", at = @At("HEAD"), argsOnly = true)
    private SoundInstance sampphysics$followPod(SoundInstance sound) {
        return PodSound.followPod(sound);
    }

    /** After a pod sound ticks, its channel takes the pod's motion, on the sound thread. */
    @WrapOperation(
            method = "tickInGameSound",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/sounds/TickableSoundInstance;tick()V",
                    ordinal = 0
            )
    )
    private void sampphysics$moveWithPod(TickableSoundInstance sound, Operation<Void> original) {
        original.call(sound);
        // With no handle in the map nothing is queued, and the sound's own tick has still run.
        if (sound instanceof PodSound pod && instanceToChannel.get(pod) instanceof ChannelAccess.ChannelHandle handle) {
            handle.execute(pod::updateChannel);
        }
    }

    /** Stopping a wrapped sound stops its PodSound, whose channel is left still first. */
    @WrapMethod(method = "stop(Lnet/minecraft/client/resources/sounds/SoundInstance;)V")
    private void sampphysics$stopFollower(SoundInstance sound, Operation<Void> original) {
        SoundInstance playing = PodSound.followerOf(sound);
        if (playing instanceof PodSound pod && instanceToChannel.get(pod) instanceof ChannelAccess.ChannelHandle handle) {
            handle.execute(pod::unload);
        }
        // The follower, not the sound passed in, is what the engine stops, because the follower is
        // the instance play was given.
        original.call(playing);
    }
}
