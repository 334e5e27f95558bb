package dev.samp.sampphysics.hooks.drawing;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.samp.sampphysics.riders.drawing.DrawnEntities;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

///|
/// Entity drawing with pods: placement and shadow in the state pass, turning
/// and shadow output in the draw pass.
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityDrawing {
    ///| Places the extracted render state where the entity is drawn with its pod.
    @Inject(
        method = "extractEntity",
        at = @At("RETURN")
    )
    private void sampphysics$placeWithPod(
        Entity entity,
        float partialTicks,
        CallbackInfoReturnable<EntityRenderState> callback
    ) {
        // Changes the returned render state in place after vanilla has filled it in.
        DrawnEntities.place(
            entity,
            callback.getReturnValue(),
            partialTicks
        );
    }

    ///| Notes the shadow to draw onto pods for this render state.
    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void sampphysics$shadowOnPods(
        Entity entity,
        float partialTicks,
        CallbackInfoReturnable<EntityRenderState> callback
    ) {
        // Hooks the same return as the placement, so the shadow is noted from the same finished
        // state.
        DrawnEntities.noteShadow(
            ((EntityRenderDispatcher) (Object) this),
            entity,
            callback.getReturnValue(),
            partialTicks
        );
    }

    ///| Turns the pose with the pod before the first translate.
    @Inject(
        method = "submit",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(DDD)V",
            ordinal = 0
        )
    )
    private void sampphysics$turnWithPod(
        EntityRenderState state,
        CameraRenderState camera,
        double camX,
        double camY,
        double camZ,
        PoseStack poseStack,
        SubmitNodeCollector submit,
        CallbackInfo callback
    ) {
        // Only the first translate (ordinal 0) is targeted, so the pod turn sits under every later
        // transform of the entity.
        DrawnEntities.turnWithPod(state, poseStack, camX, camY, camZ);
    }

    ///| Submits the noted shadow before the pose is popped.
    @Inject(
        method = "submit",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V")
    )
    private void sampphysics$drawShadowOnPods(
        EntityRenderState state,
        CameraRenderState camera,
        double camX,
        double camY,
        double camZ,
        PoseStack poseStack,
        SubmitNodeCollector submit,
        CallbackInfo callback
    ) {
        // With no ordinal, this fires before every popPose in submit, while the entity's pose is
        // still on the stack.
        DrawnEntities.submitShadow(state, poseStack, submit);
    }
}
