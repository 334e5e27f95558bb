/*
 * Adjusts the client camera for pods in three places: the eye position set while aligning with the
 * entity, a turn applied at the start of each update, and the fluid fog type. A CameraOnPods
 * instance per camera holds the pod state, so each Camera keeps its own. Eye placement reads the
 * shadowed entity and eye heights, and the fog check reads the shadowed level and position.
 */
package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.drawing.CameraOnPods;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

///|
/// The camera's eye, turning and fog while riding pods.
@Mixin(Camera.class)
public abstract class CameraRide {
    /**
     * Previous and current eye heights, interpolated by partialTicks so the eye handed to
     * CameraOnPods moves smoothly between ticks.
     */
    @Shadow
    private float eyeHeightOld;
    @Shadow
    private float eyeHeight;
    @Shadow
    private Entity entity;
    @Shadow
    private Vec3 position;
    @Shadow
    private Level level;
    @Shadow
    private boolean initialized;

    ///| Per-camera pod state.
    @Unique
    private final CameraOnPods sampphysics$onPods = new CameraOnPods();

    ///| Places the eye on the pod the entity rides, if any.
    @WrapOperation(
        method = "alignWithEntity",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"
        )
    )
    private void sampphysics$eyeOnPod(
        Camera self,
        double x,
        double y,
        double z,
        Operation<Void> original,
        @Local(argsOnly = true) float partialTicks
    ) {
        // Not on a pod: hand the vanilla position back untouched.
        var eye = this.sampphysics$onPods.eye(
            this.entity,
            partialTicks,
            Mth.lerp(partialTicks, this.eyeHeightOld, this.eyeHeight)
        );
        // A non-null eye replaces all three vanilla coordinates together; pod and vanilla axes are
        // never mixed.
        if (eye != null) {
            original.call(self, eye.x, eye.y, eye.z);
        } else {
            original.call(self, x, y, z);
        }
    }

    ///| Turns the view with the pod.
    @Inject(method = "update", at = @At("HEAD"))
    private void sampphysics$turnWithPod(DeltaTracker delta, CallbackInfo callback) {
        // Runs at HEAD, so the pod turn is applied before any vanilla work in update.
        this.sampphysics$onPods.turnWithPod(((Camera) (Object) this));
    }

    ///| Fog from inside pods, used only when the world itself gives none.
    @Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
    private void sampphysics$fogInsidePods(CallbackInfoReturnable<FogType> callback) {
        // An uninitialised camera has no usable level or position yet, and any fog type other than
        // NONE that vanilla already found takes precedence over pod fog.
        if (!this.initialized || callback.getReturnValue() != FogType.NONE) return;
        // A null from fogInside leaves NONE in place.
        var inside = CameraOnPods.fogInside(((Camera) (Object) this), this.level, this.position);
        if (inside != null) callback.setReturnValue(inside);
    }
}
