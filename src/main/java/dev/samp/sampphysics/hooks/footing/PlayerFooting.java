package dev.samp.sampphysics.hooks.footing;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.riders.PodSupport;
import dev.samp.sampphysics.riders.keeping.PodSeats;
import dev.samp.sampphysics.riders.standing.PodEdges;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes sneaking players hold on to pod edges.
 */
@Mixin(Player.class)
public abstract class PlayerFooting extends LivingEntity {
    /**
     * Present only so the class can extend LivingEntity.
     */
    private PlayerFooting(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Shadow protected abstract boolean isStayingOnGroundSurface();
    @Shadow protected abstract boolean isAboveGround(float maxDrop);

    /**
     * Lets pod edges take over the edge back-off when the player may hold a pod edge.
     */
    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void sampphysics$holdOnToPodEdge(Vec3 desiredMov, MoverType type, CallbackInfoReturnable<Vec3> callback) {
        Player player = (Player) (Object) this;
        // The same step height is the drop limit for both the ground check and holding the edge.
        float drop = this.maxUpStep();
        // All three must hold, and mayHoldEdge is tested first. If any fails, vanilla edge
        // back-off runs unchanged.
        if (PodEdges.mayHoldEdge(player, desiredMov, type) && this.isStayingOnGroundSurface() && this.isAboveGround(drop)) {
            callback.setReturnValue(PodEdges.holdEdge(player, desiredMov, drop));
        }
    }

    /**
     * The area only counts as free to fall into when no pod supports it either.
     */
    @WrapOperation(method = "canFallAtLeast", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z"))
    private boolean sampphysics$noPodUnder(Level level, Entity entity, AABB area, Operation<Boolean> original) {
        // Pod support is only looked up when the world area is already free. The area counts as
        // free only if both checks agree.
        return original.call(level, entity, area) && PodSupport.supportFor(level, area) == null;
    }

    /**
     * The box that picks items up and touches entities joins the seat's box at its spot in the world.
     */
    @WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;minmax(Lnet/minecraft/world/phys/AABB;)Lnet/minecraft/world/phys/AABB;"))
    private AABB sampphysics$joinSeatBox(AABB own, AABB seatBox, Operation<AABB> original) {
        return PodSeats.joinSeatBox((Player) (Object) this, own, seatBox, (a, b) -> original.call(a, b));
    }
}
