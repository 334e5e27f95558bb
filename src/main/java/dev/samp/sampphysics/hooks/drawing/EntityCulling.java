package dev.samp.sampphysics.hooks.drawing;

import dev.samp.sampphysics.riders.drawing.PodEntityCulling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

///|
/// Frustum culling for entities on or in a pod; others keep the vanilla test.
@Mixin(EntityRenderer.class)
public abstract class EntityCulling {
    @Shadow
    @Final
    protected EntityRenderDispatcher entityRenderDispatcher;

    @Shadow
    protected abstract AABB getBoundingBoxForCulling(Entity entity);

    @Shadow
    protected abstract boolean affectedByCulling(Entity entity);

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void sampphysics$cullWithPod(
        Entity entity,
        Frustum capturedFrustum,
        double posX,
        double posY,
        double posZ,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Entities neither on nor in a pod fall through to the vanilla culling test.
        if (!PodEntityCulling.onOrInPod(entity)) return;
        var partialTicks = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // A null result leaves the decision to vanilla. A non-null result replaces the vanilla
        // answer.
        var culled = PodEntityCulling.visible(
            entity,
            capturedFrustum,
            partialTicks,
            this.affectedByCulling(entity),
            of -> ((EntityCulling) (Object) this.entityRenderDispatcher.getRenderer(of)).getBoundingBoxForCulling(of)
        );
        if (culled != null) callback.setReturnValue(culled);
    }
}
