/*
 * Hooks entity movement, ground lookup, block contact, riding and saving so that entities interact
 * with pods. During move, the vanilla collide call is replaced by PodMoves.collide. The ground
 * flags may then be taken from the entity's own collision fields, and at the end of move the
 * entity is carried along with the pod. Each entity owns one Rider. Accessors expose shadowed
 * private fields and methods so that rider code outside the class can run vanilla collision tests,
 * place the entity or apply block effects. After each tick the footing is refreshed, and the
 * in-block state, ground cell, sprint dust and saved position are redirected to pod-aware
 * versions.
 */
package dev.samp.sampphysics.hooks.footing;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Codec;

import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.riders.RiderHolder;
import dev.samp.sampphysics.riders.keeping.PodSeats;
import dev.samp.sampphysics.riders.standing.FootingUpkeep;
import dev.samp.sampphysics.riders.standing.PodGround;
import dev.samp.sampphysics.riders.standing.PodMoves;
import dev.samp.sampphysics.world.BlocksOnPods;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.VoxelShape;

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
     * Shared descriptor for the two-argument move overload, so that the collide wrap, the flag
     * wrap and the tail hook all target the same method.
     */
    @Unique private static final String MOVE =
            "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V";

    /**
     * Built once per entity with this entity and handed out unchanged by sampphysics$rider.
     */
    @Unique
    private final Rider sampphysics$rider = new Rider((Entity) (Object) this);

    /**
     * Shadowed private fields, written directly by placeQuietly and setPositionOnly, and read and
     * written by the in-block hook.
     */
    @Shadow private Vec3 position;
    @Shadow private BlockPos blockPosition;
    @Shadow private AABB bb;
    @Shadow @Nullable private BlockState inBlockState;

    /**
     * Protected vanilla methods, exposed through the accessors below to code outside the class.
     */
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

    /**
     * This call is not redirected to PodMoves.collide, because that wrap only applies to the
     * collide call inside move.
     */
    @Override
    public Vec3 sampphysics$collideAsVanilla(Vec3 movement) {
        return this.collide(movement);
    }

    @Override
    public boolean sampphysics$isMinorBump(Vec3 movement) {
        return this.isHorizontalCollisionMinor(movement);
    }

    /**
     * Writes the fields directly rather than through the entity's setters. The box is made last
     * because makeBoundingBox builds it from the position that was just set.
     */
    @Override
    public void sampphysics$placeQuietly(Vec3 to) {
        this.position = to;
        this.blockPosition = BlockPos.containing(to);
        this.bb = this.makeBoundingBox();
    }

    /**
     * Leaves blockPosition and bb as they were; only the position changes.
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
        // original is not called, so the vanilla collide result never reaches move from this call
        // site.
        return PodMoves.collide(entity, movement);
    }

    @Inject(method = MOVE, at = @At("TAIL"))
    private void sampphysics$rideAlong(MoverType type, Vec3 movement, CallbackInfo callback) {
        // Runs after collision and the ground flags of this move are settled.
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
        // Recomputes when nothing is cached yet or the rider has footing. In any other case the
        // vanilla getter returns its existing cache, for example an entity off pods whose block is
        // already cached.
        if (this.inBlockState == null || this.sampphysics$rider.footing() != null) {
            // The old cached value is passed in, and the result is stored back so the next call
            // can reuse it.
            this.inBlockState = PodGround.inBlockState((Entity) (Object) this, this.inBlockState);
            callback.setReturnValue(this.inBlockState);
        }
    }

    /**
     * After a pod collision the flags come from it, since vanilla only compared against the world.
     */
    @WrapOperation(method = MOVE, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setOnGroundWithMovement(ZZLnet/minecraft/world/phys/Vec3;)V"))
    private void sampphysics$podCollisionFlags(Entity entity, boolean onGround, boolean horizontal, Vec3 movement, Operation<Void> original) {
        // When PodMoves takes the flags, the values vanilla computed are replaced by the entity's
        // own verticalCollisionBelow and horizontalCollision fields, which are read at this point
        // in move.
        if (PodMoves.takeCollisionFlags(entity)) {
            original.call(entity, entity.verticalCollisionBelow, entity.horizontalCollision, movement);
        } else {
            original.call(entity, onGround, horizontal, movement);
        }
    }

    // The block under the feet may be a pod cell.
    @Inject(method = "getOnPos(F)Lnet/minecraft/core/BlockPos;", at = @At("HEAD"), cancellable = true)
    private void sampphysics$groundOnPod(float padding, CallbackInfoReturnable<BlockPos> callback) {
        // A null cell lets the vanilla getOnPos run with the same padding.
        BlockPos cell = PodGround.groundCell((Entity) (Object) this, padding);
        if (cell != null) {
            callback.setReturnValue(cell);
        }
    }

    // After the world's blocks, the pod blocks the entity is inside take effect.
    @Inject(method = "checkInsideBlocks(Ljava/util/List;Lnet/minecraft/world/entity/InsideBlockEffectApplier$StepBasedCollector;)V", at = @At("TAIL"))
    private void sampphysics$insidePodBlocks(List<?> movements, InsideBlockEffectApplier.StepBasedCollector effects, CallbackInfo callback) {
        // At the tail, so pod block effects go into the same collector after the world blocks'
        // effects.
        PodGround.touchBlocks((Entity) (Object) this, effects);
    }

    // A block shape in a zone is also touched by the entity's box taken into that zone.
    @WrapOperation(method = "isColliding", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/shapes/Shapes;joinIsNotEmpty(Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/BooleanOp;)Z"))
    private boolean sampphysics$touchesInZone(VoxelShape shape, VoxelShape box, BooleanOp op, Operation<Boolean> original) {
        // The zone test only runs when the vanilla shape test finds no overlap, because of the
        // short-circuit.
        return original.call(shape, box, op) || BlocksOnPods.touchesInZone(shape, (Entity) (Object) this);
    }

    // Sprint dust comes from the pod cell underfoot: the feet are measured in that pod's frame.
    @ModifyExpressionValue(method = "spawnSprintParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getX()D"))
    private double sampphysics$sprintX(double x, @Local(ordinal = 0) BlockPos cell) {
        // ordinal 0 is the first BlockPos local of spawnSprintParticle. Each of the three axis
        // hooks calls sprintFeet separately and keeps one coordinate.
        return PodGround.sprintFeet((Entity) (Object) this, cell).x;
    }

    @ModifyExpressionValue(method = "spawnSprintParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getY()D"))
    private double sampphysics$sprintY(double y, @Local(ordinal = 0) BlockPos cell) {
        return PodGround.sprintFeet((Entity) (Object) this, cell).y;
    }

    @ModifyExpressionValue(method = "spawnSprintParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getZ()D"))
    private double sampphysics$sprintZ(double z, @Local(ordinal = 0) BlockPos cell) {
        return PodGround.sprintFeet((Entity) (Object) this, cell).z;
    }

    @WrapOperation(method = "spawnSprintParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private void sampphysics$sprintDust(Level level, ParticleOptions particle, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed, Operation<Void> original, @Local(ordinal = 0) BlockPos cell) {
        // sprintDust adds the particle itself, turned with the pod when there is one.
        PodGround.sprintDust(level, cell, particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    // A passenger just placed on a seat in a pod is moved out of the zone.
    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private void sampphysics$placedRider(Entity passenger, CallbackInfo callback) {
        // Runs after vanilla has positioned the passenger, so the seat placement can act on that
        // position.
        PodSeats.placedRider((Entity) (Object) this, passenger);
    }

    // A rider that starts riding inside its seat's zone, as one loaded with it, is moved out.
    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("RETURN"))
    private void sampphysics$riderOutOfZone(CallbackInfoReturnable<Boolean> callback) {
        // Only when startRiding returned true; a refused ride leaves the entity as it was.
        if (callback.getReturnValue()) {
            PodSeats.riderOutOfZone((Entity) (Object) this);
        }
    }

    // The saved "Pos" is the spot to write to disk.
    @WrapOperation(method = "saveWithoutId", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/storage/ValueOutput;store(Ljava/lang/String;Lcom/mojang/serialization/Codec;Ljava/lang/Object;)V"))
    private void sampphysics$spotToSave(ValueOutput output, String key, Codec<?> codec, Object value, Operation<Void> original) {
        // Every store call in saveWithoutId passes through here with its key. Whatever spotToSave
        // returns is written in place of the original value, for any key.
        original.call(output, key, codec, PodSeats.spotToSave((Entity) (Object) this, key, value));
    }
}
