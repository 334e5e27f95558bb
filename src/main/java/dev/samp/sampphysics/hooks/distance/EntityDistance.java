/*
 * Rewrites the results of Entity's three distance methods after vanilla has computed them. Each
 * one checks whether this entity's position or the other point lies on a pod, and only then swaps
 * in Seen's world distance. The shadowed level() and position() supply this entity's side.
 */
package dev.samp.sampphysics.hooks.distance;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

///|
/// Entity distances measured across pods. The vanilla number is kept while
/// neither spot is on a pod.
@Mixin(Entity.class)
public abstract class EntityDistance {
    @Shadow
    public abstract Level level();

    @Shadow
    public abstract Vec3 position();

    /**
     * distanceTo returns an unsquared float, so Seen.distanceInWorld is used here, while both
     * distanceToSqr hooks use the squared form.
     */
    @ModifyReturnValue(method = "distanceTo", at = @At("RETURN"))
    private float sampphysics$distanceToAcrossPods(float vanilla, Entity other) {
        var level = level();
        return Seen.eitherInPod(level, position(), other.position())
            ? Seen.distanceInWorld(level, position(), other.position())
            : vanilla;
    }

    @ModifyReturnValue(
        method = "distanceToSqr(DDD)D",
        at = @At("RETURN")
    )
    private double sampphysics$squaredToSpotAcrossPods(
        double vanilla,
        double x,
        double y,
        double z
    ) {
        // This overload has no Vec3, so pods are looked up by x and z directly; a Vec3 is built
        // only once a pod is found on either side.
        var level = level();
        return Where.pod(level, position()) == null
            && Where.pod(level, x, z) == null
            ? vanilla
            : Seen.squaredInWorld(level, position(), new Vec3(x, y, z));
    }

    @ModifyReturnValue(
        method = "distanceToSqr(Lnet/minecraft/world/phys/Vec3;)D",
        at = @At("RETURN")
    )
    private double sampphysics$squaredToPointAcrossPods(double vanilla, Vec3 point) {
        var level = level();
        return Seen.eitherInPod(level, position(), point)
            ? Seen.squaredInWorld(level, position(), point)
            : vanilla;
    }
}
