/*
 * Mixin into BlockPlaceContext that makes facings taken from the placer follow a pod when the
 * clicked position is on one, and that lets pods refuse a placement. Both wrappers look up the pod
 * at the clicked position. With no pod the original Direction call runs unchanged, and otherwise
 * it runs through LocalView.seenFrom. The canPlace check asks BlocksOnPods first and can only turn
 * the answer to false.
 */
package dev.samp.sampphysics.hooks.blocks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.LocalView;
import dev.samp.sampphysics.world.BlocksOnPods;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On a pod, the facings a placement takes from the placer are read in the pod's local view.
 */
@Mixin(BlockPlaceContext.class)
public abstract class PlaceOnPods extends UseOnContext {
	@Shadow
	protected boolean replaceClicked;

	/**
	 * Needed only so this class compiles as a subclass of UseOnContext.
	 */
	private PlaceOnPods(Player player, InteractionHand usedHand, BlockHitResult hitResult) {
		super(player, usedHand, hitResult);
	}

	@Shadow
	public abstract BlockPos getClickedPos();

	/**
	 * Only the getFacingAxis call inside getNearestLookingVerticalDirection is wrapped, not the
	 * rest of that method.
	 */
	@WrapOperation(method = "getNearestLookingVerticalDirection", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/core/Direction;getFacingAxis(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/Direction$Axis;)Lnet/minecraft/core/Direction;"))
	private Direction sampphysics$facingSeenFromPod(Entity entity, Direction.Axis axis, Operation<Direction> target) {
		Pod pod = Where.pod(this.getLevel(), this.getClickedPos());
		if (pod == null) return target.call(entity, axis);

		// The original call is passed as a supplier so LocalView.seenFrom can evaluate it in the
		// pod's view.
		return LocalView.seenFrom(pod, entity, () -> target.call(entity, axis));
	}

	/**
	 * With require = 2, loading fails unless at least two call sites across the listed methods are
	 * wrapped.
	 */
	@WrapOperation(method = { "getNearestLookingDirection", "getNearestLookingDirections" }, at = @At(value = "INVOKE",
			target = "Lnet/minecraft/core/Direction;orderedByNearest(Lnet/minecraft/world/entity/Entity;)[Lnet/minecraft/core/Direction;"),
			require = 2)
	private Direction[] sampphysics$nearestSeenFromPod(Entity entity, Operation<Direction[]> target) {
		Pod pod = Where.pod(this.getLevel(), this.getClickedPos());
		if (pod == null) return target.call(entity);

		return LocalView.seenFrom(pod, entity, () -> target.call(entity));
	}

	// Pods can block a placement that vanilla would allow.
	@Inject(at = @At("HEAD"), method = "canPlace", cancellable = true)
	private void sampphysics$blockedByPods(CallbackInfoReturnable<Boolean> cir) {
		// Only a true answer overrides the result; otherwise vanilla's canPlace continues.
		if (BlocksOnPods.placementBlocked((BlockPlaceContext) (Object) this, this.replaceClicked)) {
			cir.setReturnValue(false);
		}
	}
}
