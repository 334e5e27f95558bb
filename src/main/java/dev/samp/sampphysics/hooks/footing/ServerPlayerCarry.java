/*
 * At the start of each server player tick, calls FootingUpkeep to follow the footing step.
 */
package dev.samp.sampphysics.hooks.footing;

import dev.samp.sampphysics.riders.standing.FootingUpkeep;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Follows along on pods.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerCarry {
    /**
     * HEAD runs this before the rest of the server player's tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void sampphysics$followPodStep(CallbackInfo callback) {
        FootingUpkeep.followFootingStep((ServerPlayer) (Object) this);
    }
}
