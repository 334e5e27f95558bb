package dev.samp.sampphysics.hooks.travel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.world.PodTravel;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sleeping puts the sleeper at the spot the pod travel logic gives for the bed, and getting up
 * uses its get-up spot when there is one.
 */
@Mixin(LivingEntity.class)
public abstract class BedSpots {
    /**
     * Only the setPos call inside setPosToBed is replaced. bedSpot always supplies the position,
     * and it still goes through the original call.
     */
    @WrapOperation(
            method = "setPosToBed",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setPos(DDD)V"))
    private void sampphysics$lieWhereTheBedIs(
            LivingEntity sleeper, double x, double y, double z, Operation<Void> original) {
        Vector3d bed = PodTravel.bedSpot(sleeper, x, y, z);
        original.call(sleeper, bed.x, bed.y, bed.z);
    }

    /**
     * The get-up move in stopSleeping runs inside a lambda, so the target names that lambda. A
     * null from getUpSpot leaves the vanilla position in place.
     */
    @WrapOperation(
            method = "lambda$stopSleeping$0",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/world/entity/LivingEntity;setPos(DDD)V"))
    private void sampphysics$getUpBesideTheBed(
            LivingEntity sleeper, double x, double y, double z, Operation<Void> original) {
        Vector3d up = PodTravel.getUpSpot(sleeper, x, y, z);
        if (up == null) {
            original.call(sleeper, x, y, z); // no get-up spot — keep the vanilla position
        } else {
            original.call(sleeper, up.x, up.y, up.z);
        }
    }
}
