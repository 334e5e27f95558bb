package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.world.particles.ParticleRider;

import net.minecraft.client.particle.FlameParticle;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;

///|
/// Flames move along with the pod carrying them.
@Mixin(FlameParticle.class)
public abstract class FlameRides {
    ///| Replaces the step with the carried one when the flame rides a pod.
    @WrapMethod(method = "move")
    private void sampphysics$moveWithCarrier(double dx, double dy, double dz, Operation<Void> original) {
        // A null step means the flame rides no pod, and its own step is passed through unchanged.
        Vector3d carried = ParticleRider.of(((FlameParticle) (Object) this)).flameStep(dx, dy, dz);
        if (carried == null) original.call(dx, dy, dz);
        else original.call(carried.x, carried.y, carried.z);
    }
}
