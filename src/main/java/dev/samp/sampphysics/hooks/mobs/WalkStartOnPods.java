/*
 * Rewrites three reads inside the walk evaluator's start search, so that a mob on a pod starts
 * from where it stands: its block position, its height and its bounding box.
 */
package dev.samp.sampphysics.hooks.mobs;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.riders.PodPathing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A mob standing on a pod starts its path search from its spot in the pod's frame. */
@Mixin(WalkNodeEvaluator.class)
public abstract class WalkStartOnPods {
    @WrapOperation(method = "getStart", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos sampphysics$startCellOnPod(Mob mob, Operation<BlockPos> original) {
        // cellOnFooting gives null when it has no cell for the mob, and then the mob's own block
        // position is used.
        BlockPos onPod = PodPathing.cellOnFooting(mob);
        return onPod == null ? original.call(mob) : onPod;
    }

    @WrapOperation(method = "getStart", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;getY()D"))
    private double sampphysics$startHeightOnPod(Mob mob, Operation<Double> original) {
        // Unlike the other two hooks this one never calls the vanilla getY; the height always
        // comes from positionWhereStanding.
        return PodPathing.positionWhereStanding(mob).y;
    }

    @WrapOperation(method = "getStart", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;getBoundingBox()Lnet/minecraft/world/phys/AABB;"))
    private AABB sampphysics$startBoxOnPod(Mob mob, Operation<AABB> original) {
        // The vanilla box is fetched first and passed to boxWhereStanding, and its result is the
        // box the start search uses.
        return PodPathing.boxWhereStanding(mob, original.call(mob));
    }
}
