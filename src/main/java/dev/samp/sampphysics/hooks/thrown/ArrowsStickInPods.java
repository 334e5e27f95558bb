/*
 * Intercepts where an arrow that hit a block is moved to, the point vanilla backs off from the
 * hit. PodEntities.stickInto is given the arrow, the hit, that point, whether the arrow is already
 * in ground and a callback that performs the vanilla setPos at any spot it picks.
 */
package dev.samp.sampphysics.hooks.thrown;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.PodEntities;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** An arrow sticks into a pod block along its flight in the pod's frame, pushing the pod. */
@Mixin(AbstractArrow.class)
public abstract class ArrowsStickInPods {
    /**
     * Shadow of the arrow's own in-ground check, so the hook can read it directly.
     */
    @Shadow protected abstract boolean isInGround();

    // Replaces vanilla's backed-off spot only when the hit block is on a pod.
    @WrapOperation(method = "onHitBlock", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/projectile/arrow/AbstractArrow;setPos(Lnet/minecraft/world/phys/Vec3;)V"))
    private void sampphysics$stickIntoPod(AbstractArrow arrow, Vec3 backedOff, Operation<Void> original,
            @Local(argsOnly = true) BlockHitResult hit) {
        PodEntities.stickInto(arrow, hit, backedOff, this.isInGround(), spot -> original.call(arrow, spot));
    }
}
