/*
 * Makes HitResult.distanceTo drop its vanilla result and instead ask the viewer for its squared
 * distance to the hit location.
 */
package dev.samp.sampphysics.hooks.distance;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

///|
/// `hitResult.distanceTo(viewer)`, routed through the entity's own
/// pod-aware squared distance.
@Mixin(HitResult.class)
public abstract class HitResultDistance {
    @Shadow
    @Final
    protected Vec3 location;

    @ModifyReturnValue(method = "distanceTo", at = @At("RETURN"))
    private double sampphysics$measureAcrossPods(double vanilla, Entity viewer) {
        // The result stays squared because it comes from Entity.distanceToSqr(Vec3), which the
        // EntityDistance hook adjusts for pods.
        return viewer.distanceToSqr(location);
    }
}
