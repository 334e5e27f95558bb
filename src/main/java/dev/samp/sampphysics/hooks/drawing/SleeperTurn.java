/*
 * Makes a sleeper in a bed on a pod turn with that pod when drawn. After vanilla fills the
 * entity's render state, noteBedTurn records what it needs in that state. Later, at the start of
 * setupRotations, turnLikeBed applies the turn to the pose stack before vanilla's own rotations.
 */
package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.samp.sampphysics.riders.drawing.DrawnEntities;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

///|
/// A sleeper in a bed on a pod turns with the pod.
@Mixin(LivingEntityRenderer.class)
public abstract class SleeperTurn {
    ///| Notes the turn of the bed's pod once the state is filled in.
    @Inject(
        method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
        at = @At("TAIL")
    )
    private void sampphysics$noteBedTurn(
        LivingEntity entity,
        LivingEntityRenderState state,
        float partialTicks,
        CallbackInfo callback
    ) {
        // Runs at the tail, so vanilla's fields in the state are already set when noteBedTurn adds
        // to it.
        DrawnEntities.noteBedTurn(entity, state, partialTicks);
    }

    ///| Turns the sleeper with the bed's pod before the vanilla rotations.
    @Inject(method = "setupRotations", at = @At("HEAD"))
    private void sampphysics$turnLikeBed(
        CallbackInfo callback,
        @Local(argsOnly = true) LivingEntityRenderState state,
        @Local(argsOnly = true) PoseStack poseStack
    ) {
        // Gets only the state and pose stack, so anything it needs must already be in the state.
        // Being at the head, its change to the pose stack comes first and vanilla's rotations are
        // applied on top of it.
        DrawnEntities.turnLikeBed(state, poseStack);
    }
}
