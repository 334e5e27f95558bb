/*
 * Lets explosion rays cross pod blocks as they step through the world. Before vanilla asks the
 * block's blast resistance, PodBlasts.throughPods gets the explosion, its level, centre, damage
 * calculator, block-trigger flag, the set of positions to blow, the ray's position and remaining
 * power, and a shared set. The power it returns replaces the ray's power, so vanilla's own
 * resistance step then works on what is left.
 */
package dev.samp.sampphysics.hooks.blasts;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.samp.sampphysics.world.PodBlasts;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Explosion rays also pass through the pods they cross, losing power and shoving them. */
@Mixin(ServerExplosion.class)
public abstract class BlastsThroughPods {
    /**
     * Vanilla's fields, read through the shadows so they can be handed to PodBlasts.
     */
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private Vec3 center;
    @Shadow @Final private ExplosionDamageCalculator damageCalculator;

    @Shadow public abstract boolean canTriggerBlocks();

    // Each ray step crosses the pods at its world block before the world block itself.
    @Inject(method = "calculateExplodedPositions", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/ExplosionDamageCalculator;getBlockExplosionResistance(Lnet/minecraft/world/level/Explosion;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)Ljava/util/Optional;"))
    private void sampphysics$rayThroughPods(CallbackInfoReturnable<List<BlockPos>> cir,
            @Local Set<BlockPos> toBlow, @Local BlockPos worldPos,
            @Local(ordinal = 4) double rayX, @Local(ordinal = 5) double rayY, @Local(ordinal = 6) double rayZ,
            @Local(ordinal = 0) LocalFloatRef power, @Share("shoved") LocalRef<Set<BlockPos>> shoved) {
        // The shoved reference is shared only within one call of calculateExplodedPositions, so
        // what throughPods keeps there is seen by every ray step of that explosion and starts
        // afresh for the next. The three ray doubles are picked by ordinal among the method's
        // double locals, so they depend on the order vanilla declares them.
        power.set(PodBlasts.throughPods((ServerExplosion) (Object) this, this.level, this.center, this.damageCalculator,
                this.canTriggerBlocks(), toBlow, worldPos, rayX, rayY, rayZ, power.get(), shoved));
    }
}
