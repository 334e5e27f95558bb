/*
 * Routes several EntityRenderer steps through pod-aware helpers. For entities on or in a pod,
 * PodEntityCulling decides shouldRender. DrawnEntities recomputes packed light from nearby pods
 * and moves the leash holder's end into the leashed entity's frame. The renderer's protected
 * shadow strength is exposed through ShadowStrengthSource so that shadows drawn on pods can use
 * it.
 */
package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.drawing.DrawnEntities;
import dev.samp.sampphysics.riders.drawing.PodEntityCulling;
import dev.samp.sampphysics.riders.drawing.ShadowStrengthSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

///|
/// Frustum culling for entities on or in a pod; others keep the vanilla test.
/// Also the renderer's shadow strength, light and leash ends with pods.
@Mixin(EntityRenderer.class)
public abstract class EntityCulling implements ShadowStrengthSource {
    /**
     * Used to look up the renderer of any other entity whose culling bounds the pod test needs.
     */
    @Shadow
    @Final
    protected EntityRenderDispatcher entityRenderDispatcher;

    @Shadow
    protected abstract AABB getBoundingBoxForCulling(Entity entity);

    @Shadow
    protected abstract boolean affectedByCulling(Entity entity);

    @Shadow
    protected abstract float getShadowStrength(EntityRenderState state);

    ///| The renderer's own shadow strength, for the shadow cast on pods.
    @Override
    public float sampphysics$shadowStrength(EntityRenderState state) {
        // Exposes the protected getShadowStrength, which outside code cannot call on a renderer
        // directly.
        return this.getShadowStrength(state);
    }

    ///| Light from the pods around the entity's smoothed eye.
    @ModifyReturnValue(method = "getPackedLightCoords", at = @At("RETURN"))
    private int sampphysics$lightFromPods(
        int packed,
        @Local(argsOnly = true) Entity entity,
        @Local(argsOnly = true) float partialTicks
    ) {
        return DrawnEntities.lightFromPods(packed, entity, partialTicks);
    }

    ///| The leash holder's end, brought into the leashed entity's frame.
    @ModifyExpressionValue(
        method = "extractRenderState",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;getRopeHoldPosition(F)Lnet/minecraft/world/phys/Vec3;"
        )
    )
    private Vec3 sampphysics$leashInFrame(Vec3 point, @Local(argsOnly = true) Entity leashed) {
        // Applied to the vanilla rope hold position before extractRenderState stores it.
        return DrawnEntities.inLeashedFrame(leashed, point);
    }

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void sampphysics$cullWithPod(
        Entity entity,
        Frustum capturedFrustum,
        double posX,
        double posY,
        double posZ,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // This check comes before the partial-tick lookup, so entities away from pods cost nothing
        // extra.
        if (!PodEntityCulling.onOrInPod(entity)) return;
        // shouldRender has no partial-tick parameter, so the current value is read from the
        // client's delta tracker.
        var partialTicks = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // The lambda lets PodEntityCulling fetch culling bounds for any entity, not just this one.
        // It casts that entity's renderer to this mixin and calls its shadowed
        // getBoundingBoxForCulling.
        var visible = PodEntityCulling.visible(
            entity,
            capturedFrustum,
            partialTicks,
            this.affectedByCulling(entity),
            of -> ((EntityCulling) (Object) this.entityRenderDispatcher.getRenderer(of)).getBoundingBoxForCulling(of)
        );
        // A null answer leaves the decision to vanilla; otherwise the result replaces shouldRender
        // entirely.
        if (visible != null) callback.setReturnValue(visible);
    }
}
