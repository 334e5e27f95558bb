/*
 * Wraps each box clip inside ProjectileUtil's entity ray search, which picks the nearest entity
 * along a segment. The box, the segment ends, the candidate entity and the vanilla clip are handed
 * to PodRays.boxHit, so the hit can be tested in whatever frame the candidate is in. The Optional
 * it returns is what the search uses to rank hits.
 */
package dev.samp.sampphysics.hooks.rays;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.PodRays;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** An entity ray meets each candidate's box in the frame the candidate is in. */
@Mixin(ProjectileUtil.class)
public abstract class EntityRaysAcrossPods {
    // The candidate is the third Entity local, after the entity looking and the best hit so far.
    @WrapOperation(method = "getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/EntityHitResult;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;clip(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Ljava/util/Optional;"))
    private static Optional<Vec3> sampphysics$boxHit(AABB box, Vec3 from, Vec3 to, Operation<Optional<Vec3>> original,
            @Local(ordinal = 2) Entity candidate) {
        // The vanilla clip is passed along as an operation, so boxHit can still run it itself.
        return PodRays.boxHit(candidate, box, from, to, original);
    }
}
