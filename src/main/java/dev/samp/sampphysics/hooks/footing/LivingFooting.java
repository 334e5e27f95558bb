package dev.samp.sampphysics.hooks.footing;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.standing.PodGround;
import dev.samp.sampphysics.riders.standing.PodMoves;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets living entities walk on pods: carrying after travel, climbing, step distance, walk animation
 * and landing particles.
 */
@Mixin(LivingEntity.class)
public abstract class LivingFooting extends Entity {
    /**
     * Present only so the class can extend Entity and reach its fields.
     */
    private LivingFooting(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void sampphysics$carryAndBump(Vec3 travel, CallbackInfo callback) {
        // At every return of travel, using the water flag as it stands then.
        PodMoves.afterTravel((LivingEntity) (Object) this, this.wasTouchingWater);
    }

    /**
     * Checks climbables in the pod cell the entity is in instead of its world block position.
     */
    @ModifyExpressionValue(method = "onClimbable", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos sampphysics$climbInPodCell(BlockPos atRest) {
        // The block position vanilla would use is ignored; climbCell alone picks the cell checked.
        return PodGround.climbCell((LivingEntity) (Object) this);
    }

    /**
     * Adjusts the per-tick moved distance along x and z for entities on pods.
     */
    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
    private double sampphysics$stepXOnPod(double movedX) {
        return PodGround.steppedAlong((LivingEntity) (Object) this, movedX, true);
    }

    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 1)
    private double sampphysics$stepZOnPod(double movedZ) {
        return PodGround.steppedAlong((LivingEntity) (Object) this, movedZ, false);
    }

    @WrapOperation(method = "calculateEntityAnimation", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;updateWalkAnimation(F)V"))
    private void sampphysics$walkPaceOnPod(LivingEntity entity, float stepSize, Operation<Void> original, @Local(argsOnly = true) boolean includeHeight) {
        // includeHeight is passed on so walkDistance can count vertical movement the way the
        // caller asked.
        original.call(entity, PodGround.walkDistance((LivingEntity) (Object) this, stepSize, includeHeight));
    }

    // On a pod the landing position is used directly instead of the entity's world block position.
    @WrapOperation(method = "checkFallDamage", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos sampphysics$landingDustOnPod(LivingEntity entity, Operation<BlockPos> original, @Local(argsOnly = true) BlockPos landedOn) {
        // No pod at the landing position keeps vanilla's block position; on a pod the landing
        // position itself is used.
        return Where.pod(entity.level(), landedOn) == null ? original.call(entity) : landedOn;
    }
}
