/*
 * Adds pod riding to every particle through hooks in the particle class, each handing its work to
 * a ParticleRider created for that particle. The constructors call the rider first to note the
 * birth pod and then, in the seven-argument constructor, to replace the default upward speed and
 * add a rise along the pod's up direction. Each call to move is wrapped: the rider turns the
 * requested step into the one vanilla moves by, then runs its after-move logic. Light can come
 * from the rider; vanilla lighting runs when the rider gives null.
 */
package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.world.particles.ParticleRide;
import dev.samp.sampphysics.world.particles.ParticleRider;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets particles ride pods: notes the pod a particle is born in, adjusts its initial rise, wraps its
 * movement and supplies light from pods. The logic lives in {@link ParticleRider}.
 */
@Mixin(Particle.class)
public abstract class ParticleRides implements ParticleRide {
    /**
     * Exposed to the rider through sampphysics$level, since the shadowed field is protected.
     */
    @Shadow @Final protected ClientLevel level;
    /**
     * Written only by sampphysics$land, which lets the rider mark the particle as grounded.
     */
    @Shadow protected boolean onGround;

    /**
     * One rider per particle, bound to this particle when the field is initialised and never
     * replaced.
     */
    @Unique
    private final ParticleRider sampphysics$ride = new ParticleRider((Particle) (Object) this);

    @Override
    public void sampphysics$land() {
        onGround = true;
    }
    @Override
    public ClientLevel sampphysics$level() {
        return level;
    }
    @Override
    public ParticleRider sampphysics$ride() {
        return sampphysics$ride;
    }

    /**
     * Runs at the end of the four-argument constructor.
     */
    @Inject(method = "<init>(Lnet/minecraft/client/multiplayer/ClientLevel;DDD)V", at = @At("TAIL"))
    private void sampphysics$noteBirthPod(ClientLevel level, double x, double y, double z, CallbackInfo ci) {
        sampphysics$ride.noteBirthPod();
    }
    /**
     * The matched constant is the float 0.1 widened to double; whatever worldRise returns is used
     * in its place as the initial rise.
     */
    @ModifyConstant(method = "<init>(Lnet/minecraft/client/multiplayer/ClientLevel;DDDDDD)V", constant = @Constant(doubleValue = 0.10000000149011612))
    private double sampphysics$noWorldRiseOnPods(double rise) {
        return sampphysics$ride.worldRise(rise);
    }
    /**
     * Runs at the end of the seven-argument constructor, after the rise constant above has already
     * been replaced.
     */
    @Inject(method = "<init>(Lnet/minecraft/client/multiplayer/ClientLevel;DDDDDD)V", at = @At("TAIL"))
    private void sampphysics$riseAlongPodUp(ClientLevel level, double x, double y, double z, double xa, double ya, double za, CallbackInfo ci) {
        sampphysics$ride.riseAlongPodUp();
    }
    @WrapMethod(method = "move")
    private void sampphysics$rideAndCollide(double dx, double dy, double dz, Operation<Void> original) {
        // The vanilla move receives the step from beforeMove instead of the raw dx, dy, dz.
        Vector3d step = sampphysics$ride.beforeMove(dx, dy, dz);
        original.call(step.x, step.y, step.z);
        // Runs after vanilla movement and collision have finished.
        sampphysics$ride.afterMove();
    }
    @Inject(method = "getLightCoords", at = @At("HEAD"), cancellable = true)
    private void sampphysics$lightFromPods(float partialTick, CallbackInfoReturnable<Integer> cir) {
        Integer light = sampphysics$ride.light();
        // A non-null value cancels the vanilla light lookup; null lets it run.
        if (light != null) cir.setReturnValue(light);
    }
}
