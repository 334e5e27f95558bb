/*
 * Mixin into UseOnContext whose two overrides share one lookup, sampphysics$clickedPod, and fall
 * back to vanilla whenever it returns null. With a pod, the player's own direction or yaw getter
 * is handed to LocalView.seenFrom instead of being read directly.
 */
package dev.samp.sampphysics.hooks.blocks;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.LocalView;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vanilla asks the context for the horizontal direction and the yaw; when the clicked
 * block is on a pod, both are read in the pod's local view.
 */
@Mixin(UseOnContext.class)
public abstract class UseOnPods {
	@Shadow
	@Final
	private Level level;

	@Shadow
	@Final
	@Nullable
	private Player player;

	@Shadow
	public abstract BlockPos getClickedPos();

	@Inject(at = @At("HEAD"), method = "getHorizontalDirection", cancellable = true)
	private void sampphysics$directionSeenFromPod(CallbackInfoReturnable<Direction> cir) {
		Pod pod = this.sampphysics$clickedPod();
		if (pod != null) {
			// this.player::getDirection is only created here when clickedPod was non-null, which
			// already guarantees the player is not null.
			cir.setReturnValue(LocalView.seenFrom(pod, this.player, this.player::getDirection));
		}
	}

	@Inject(at = @At("HEAD"), method = "getRotation", cancellable = true)
	private void sampphysics$yawSeenFromPod(CallbackInfoReturnable<Float> cir) {
		Pod pod = this.sampphysics$clickedPod();
		if (pod != null) {
			// Same route as the direction hook, with the yaw getter deferred into
			// LocalView.seenFrom.
			cir.setReturnValue(LocalView.seenFrom(pod, this.player, this.player::getYRot));
		}
	}

	@Unique
	@Nullable
	private Pod sampphysics$clickedPod() {
		// A context without a player yields null before any pod lookup, so both hooks leave such
		// contexts to vanilla.
		return this.player == null ? null : Where.pod(this.level, this.getClickedPos());
	}
}
