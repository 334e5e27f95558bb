/*
 * Wraps every setBlock call in the vine's random tick, so each growth target is checked against
 * the vine's position first.
 */
package dev.samp.sampphysics.hooks.blocks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.BlocksOnPods;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A vine on a pod never grows out of the pod's zone. */
@Mixin(VineBlock.class)
public abstract class VinesStayInPods {
    @WrapOperation(method = "randomTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private boolean sampphysics$stayInPod(ServerLevel level, BlockPos target, BlockState grown, int flags,
            Operation<Boolean> original, @Local(argsOnly = true) BlockPos vine) {
        // When vineStaysInPod refuses, setBlock never runs and false is returned as if the
        // placement failed; otherwise vanilla's call goes ahead with its own state and flags.
        return BlocksOnPods.vineStaysInPod(level, vine, target) && original.call(level, target, grown, flags);
    }
}
