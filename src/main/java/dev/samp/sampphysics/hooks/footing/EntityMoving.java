package dev.samp.sampphysics.hooks.footing;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.riders.RiderHolder;
import dev.samp.sampphysics.riders.standing.FootingUpkeep;
import dev.samp.sampphysics.riders.standing.PodGround;
import dev.samp.sampphysics.riders.standing.PodMoves;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes entities move on pods.
 */
@Mixin(value = Entity.class, priority = 1100)
public abstract class EntityMoving implements RiderHolder {
    /**
     * Shared descriptor so the collide wrap and the ride-along hook target the same move overload.
     */
    @Unique private static final String MOVE =
            "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V";

    @Unique
    private final Rider sampphysics$rider = new Rider((Entity) (Object) this);

    @Shadow private Vec3 position;
    @Shadow private BlockPos blockPosition;
    @Shadow private AABB bb;
    @Shadow @Nullable private BlockState inBlockState;

    @Shadow
    protected abstract Vec3 collide(Vec3 movement);
    @Shadow
    protected abstract boolean isHorizontalCollisionMinor(Vec3 movement);
    @Shadow
    protected abstract AABB makeBoundingBox();
    @Shadow
    protected abstract void onInsideBlock(BlockState state);

    @Override
    public Rider sampphysics$rider() {
        return this.sampphysics$rider;
    }

    @Override
    public Vec3 sampphysics$collideAsVanilla(Vec3 movement) {
        return this.collide(movement);
    }

    @Override
    public boolean sampphysics$isMinorBump(Vec3 movement) {
        return this.isHorizontalCollisionMinor(movement);
    }

    /**
     * Writes the fields directly instead of going through setPos. Position must be set first,
     * since the box is built from it.
     */
    @Override
    public void sampphysics$placeQuietly(Vec3 to) {
        this.position = to;
        this.blockPosition = BlockPos.containing(to);
        this.bb = this.makeBoundingBox();
    }

    /**
     * Only the position changes. The block position and bounding box stay as they were until
     * something refreshes them.
     */
    @Override
    public void sampphysics$setPositionOnly(Vec3 to) {
        this.position = to;
    }

    @Override
    public void sampphysics$touchedBlock(BlockState state) {
        this.onInsideBlock(state);
    }

    /**
     * Replaces the vanilla collision in move with one that also collides with pods.
     */
    @WrapOperation(method = MOVE, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 sampphysics$collideWithPods(Entity entity, Vec3 movement, Operation<Vec3> original) {
        // The original collision is never called. PodMoves.collide handles all of it, and plain
        // vanilla collision stays reachable through sampphysics$collideAsVanilla.
        return PodMoves.collide(entity, movement);
    }

    /**
     * At the end of move, after collision and the position update, so riding along starts from the
     * moved position.
     */
    @Inject(method = MOVE, at = @At("TAIL"))
    private void sampphysics$rideAlong(MoverType type, Vec3 movement, CallbackInfo callback) {
        PodMoves.rideAlong((Entity) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void sampphysics$refreshFooting(CallbackInfo callback) {
        FootingUpkeep.refreshFooting((Entity) (Object) this);
    }

    /**
     * Recomputes the cached in-block state when it is empty or the entity stands on a pod.
     */
    @Inject(method = "getInBlockState", at = @At("HEAD"), cancellable = true)
    private void sampphysics$inBlockOnPod(CallbackInfoReturnable<BlockState> callback) {
        // The cache is refilled when empty or while the entity has pod footing; otherwise the
        // cached value passes through to vanilla. The old value is handed to PodGround.
        if (this.inBlockState == null || this.sampphysics$rider.footing() != null) {
            this.inBlockState = PodGround.inBlockState((Entity) (Object) this, this.inBlockState);
            callback.setReturnValue(this.inBlockState);
        }
    }
}
