/*
 * Mixin into SignBlockEntity that, for a sign standing on a pod, lets SignFacing decide whether a
 * player sees the front text; anywhere else vanilla decides.
 */
package dev.samp.sampphysics.hooks.blocks;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.SignFacing;
import dev.samp.sampphysics.world.Where;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignBlockEntity.class)
public abstract class SignSide {
	@Inject(at = @At("HEAD"), method = "isFacingFrontText", cancellable = true)
	private void sampphysics$frontSeenOnPod(Player player, CallbackInfoReturnable<Boolean> cir) {
		SignBlockEntity sign = (SignBlockEntity) (Object) this;
		Pod pod = Where.pod(sign.getLevel(), sign.getBlockPos());
		// Both conditions must hold: a pod at the sign's position and a SignBlock behind its
		// state, which SignFacing then receives. If either fails, vanilla's check runs.
		if (pod != null && sign.getBlockState().getBlock() instanceof SignBlock block) {
			cir.setReturnValue(SignFacing.frontTowards(sign, block, pod, player));
		}
	}
}
