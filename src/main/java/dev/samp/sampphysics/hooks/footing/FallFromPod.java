/*
 * Replaces the fall part of a death message with the one FootingUpkeep builds for the dying mob,
 * when it gives one.
 */
package dev.samp.sampphysics.hooks.footing;

import dev.samp.sampphysics.riders.standing.FootingUpkeep;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A fall death names the pod fallen from. */
@Mixin(CombatTracker.class)
public abstract class FallFromPod {
    /**
     * The tracker's owner, passed to fallMessage.
     */
    @Shadow @Final private LivingEntity mob;

    // Without a named pod to blame, vanilla's fall message stays.
    @Inject(method = "getFallMessage", at = @At("HEAD"), cancellable = true)
    private void sampphysics$fellFromPod(CallbackInfoReturnable<Component> cir) {
        MutableComponent message = FootingUpkeep.fallMessage(this.mob);
        // Setting a return value on a cancellable head injection skips the rest of getFallMessage;
        // a null leaves the callback untouched so vanilla runs.
        if (message != null) {
            cir.setReturnValue(message);
        }
    }
}
