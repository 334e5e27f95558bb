/*
 * Replaces the spot where a living entity lands on leaving a vehicle. PodSeats.dismountSpot picks
 * the new spot from vanilla's chosen coordinates and the vehicle.
 */
package dev.samp.sampphysics.hooks.seats;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.keeping.PodSeats;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Dismounting lands the rider on the spot the pod seats choose. */
@Mixin(LivingEntity.class)
public abstract class LivingSeat {

    /**
     * require = 1 makes the mixin fail at load if the dismountTo call cannot be wrapped.
     */
    @WrapOperation(
        method = "dismountVehicle",
        require = 1,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;dismountTo(DDD)V"
        )
    )
    private void sampphysics$stepOffIntoTheWorld(
        LivingEntity rider, double x, double y, double z,
        Operation<Void> dismountTo, @Local(argsOnly = true) Entity vehicle
    ) {
        // The vehicle is dismountVehicle's own parameter, captured through @Local(argsOnly =
        // true).
        Vec3 spot = PodSeats.dismountSpot(rider, x, y, z, vehicle);
        dismountTo.call(rider, spot.x, spot.y, spot.z);
    }
}
