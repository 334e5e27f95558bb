/*
 * Changes the keep-alive test in the random tick of grass-like spreading blocks so that a pod
 * cover overhead also counts.
 */
package dev.samp.sampphysics.hooks.blocks;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.BlocksOnPods;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.SpreadingSnowyBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Grass covered by a solid block of another pod dies as if covered in the world. */
@Mixin(SpreadingSnowyBlock.class)
public abstract class GrassCoveredByPods {
    @ModifyExpressionValue(method = "randomTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/SpreadingSnowyBlock;canStayAlive(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)Z"))
    private boolean sampphysics$coveredByAnotherPod(boolean staysAlive, @Local(argsOnly = true) ServerLevel level,
            @Local(argsOnly = true) BlockPos pos) {
        // Checks the position above the grass. With && the pod lookup runs only for blocks vanilla
        // would keep, and a cover turns that into the same false vanilla gives for a covered
        // block.
        return staysAlive && !BlocksOnPods.coveredByAnotherPod(level, pos.above());
    }
}
