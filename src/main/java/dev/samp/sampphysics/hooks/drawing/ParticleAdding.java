package dev.samp.sampphysics.hooks.drawing;

import dev.samp.sampphysics.world.particles.ParticleRider;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

///|
/// Pod bookkeeping when a particle is added.
@Mixin(ParticleEngine.class)
public abstract class ParticleAdding {
    ///| Moves the particle out of zone space before it is added.
    @Inject(method = "add", at = @At("HEAD"))
    private void sampphysics$outOfTheZone(Particle particle, CallbackInfo callback) {
        // Runs at HEAD so the engine stores a position outside zone space. The order with
        // rideBirthPod at TAIL must stay the same.
        ParticleRider.of(particle).leaveZone();
    }

    ///| Attaches the added particle to the pod it was born on.
    @Inject(method = "add", at = @At("TAIL"))
    private void sampphysics$rideBirthPod(Particle particle, CallbackInfo callback) {
        // Runs after the engine has taken the particle, binding it to the pod found at its birth
        // spot.
        ParticleRider.of(particle).rideBirthPod();
    }
}
