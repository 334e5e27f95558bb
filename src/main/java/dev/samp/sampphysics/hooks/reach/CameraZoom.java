/*
 * Pulls the third-person camera in against pods where they are drawn rather than where they are
 * stored. The outer wrapper around getMaxZoom switches the level view with showDrawn and raises
 * sampphysics$measuringDrawn. It then runs the vanilla zoom, and in a finally block lowers the
 * flag and restores the view. The inner wrapper on distanceToSqr changes the distance only while
 * that flag is up, so it keeps vanilla behaviour whenever the outer wrapper is not running.
 */
package dev.samp.sampphysics.hooks.reach;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.LevelState;
import dev.samp.sampphysics.world.Seen;

import java.util.function.Function;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Third-person zoom collides with pods where they are drawn, unless the camera entity sits in a seat. */
@Mixin(Camera.class)
public abstract class CameraZoom {

    @Shadow private Level level;
    @Shadow private Entity entity;

    /**
     * Up only for the length of the wrapped getMaxZoom call; it is lowered in finally so an
     * exception cannot leave it set.
     */
    @Unique private boolean sampphysics$measuringDrawn;

    @WrapMethod(method = "getMaxZoom")
    private float sampphysics$zoomAgainstDrawnPods(float side, Operation<Float> original) {
        // Server-side levels and seated camera entities take the plain vanilla zoom with no view
        // switch.
        if (!(level instanceof ClientLevel) || Rider.of(entity).seat() != null) {
            return original.call(side);
        }

        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        LevelState state = LevelState.of(level);
        // The returned function is what restoreView needs to put the poses back, so it is held
        // until the finally block.
        Function<Pod, Pose> restore = state.showDrawn(partialTick);
        sampphysics$measuringDrawn = true;
        try {
            return original.call(side);
        } finally {
            sampphysics$measuringDrawn = false;
            state.restoreView(restore);
        }
    }

    /** While pods are drawn, measure the zoom distance in drawn space. */
    @WrapOperation(
        method = "getMaxZoom",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/Vec3;distanceToSqr(Lnet/minecraft/world/phys/Vec3;)D"
        )
    )
    private double sampphysics$zoomDistance(Vec3 hit, Vec3 eye, Operation<Double> original) {
        // Seen.apartSquared stands in for the squared distance only while the drawn view is
        // active.
        return sampphysics$measuringDrawn
            ? Seen.apartSquared(level, hit, eye)
            : original.call(hit, eye);
    }
}
