/*
 * Narrows vanilla's test of whether flowing fluid may pass into a neighbouring spot, so spreading
 * also needs the pod check to agree.
 */
package dev.samp.sampphysics.hooks.blocks;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.BlocksOnPods;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FlowingFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Fluid in a pod spreads only where it rests on the pod, never out of its bottom. */
@Mixin(FlowingFluid.class)
public abstract class FluidsRestOnPods {
    // The second BlockPos argument is the spot spread to.
    @ModifyReturnValue(method = "canMaybePassThrough(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)Z", at = @At("RETURN"))
    private boolean sampphysics$restsOnPod(boolean spreads, @Local(argsOnly = true) BlockGetter level,
            @Local(argsOnly = true, ordinal = 1) BlockPos to) {
        // This can only narrow: a false from vanilla stays false, and with && the pod check runs
        // only when vanilla would already let the fluid spread.
        return spreads && BlocksOnPods.fluidRestsOnPod(level, to);
    }
}
