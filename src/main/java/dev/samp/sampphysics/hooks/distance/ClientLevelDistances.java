/*
 * Replaces two squared-distance measurements inside the client level: the one playSound uses to
 * judge distance to a sound, and the one doAddParticle uses for culling. Both wrap
 * Vec3.distanceToSqr, so the value returned must stay squared. Each falls back to the original
 * call when there is nothing pod-specific to use.
 */
package dev.samp.sampphysics.hooks.distance;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.world.Seen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

///|
/// Client-side sound and particle distances across pods.
@Mixin(ClientLevel.class)
public abstract class ClientLevelDistances {
    ///| Sound distance measured across pods while a level is shown.
    @WrapOperation(
        method = "playSound",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;distanceToSqr(DDD)D"
        )
    )
    private double sampphysics$hearAcrossPods(
        Vec3 self,
        double x,
        double y,
        double z,
        Operation<Double> original
    ) {
        // The level comes from the Minecraft client rather than from this instance; with no level
        // loaded, the vanilla distance is kept.
        var level = Minecraft.getInstance().level;
        return level == null
            ? original.call(self, x, y, z)
            : Seen.apartSquared(level, self, x, y, z);
    }

    ///| Particle culling distance, measured to where the particle is drawn.
    @WrapOperation(
        method = "doAddParticle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;distanceToSqr(DDD)D"
        )
    )
    private double sampphysics$particleCullWhereDrawn(
        Vec3 self,
        double x,
        double y,
        double z,
        Operation<Double> original
    ) {
        // A null drawn spot means the particle is measured at its real coordinates; otherwise the
        // original call measures from self to the drawn spot.
        Vector3d drawn = Seen.drawnSpot(x, y, z);
        return drawn == null
            ? original.call(self, x, y, z)
            : original.call(self, drawn.x, drawn.y, drawn.z);
    }
}
