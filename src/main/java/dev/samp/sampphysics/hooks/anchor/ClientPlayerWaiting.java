/*
 * Makes the local player skip its whole movement step while the arrival check for its pod says no.
 */
package dev.samp.sampphysics.hooks.anchor;

import dev.samp.sampphysics.riders.keeping.PodArrivals;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The local player skips its movement step while the pod it waits for isn't fully here. */
@Mixin(LocalPlayer.class)
public abstract class ClientPlayerWaiting {
	@Inject(at = @At("HEAD"), method = "aiStep", cancellable = true)
	private void sampphysics$holdWhileWaiting(CallbackInfo ci) {
		// Cancelling at the head skips this tick's aiStep entirely; the check runs again on the
		// next call.
		if (!PodArrivals.clientMayGo((LocalPlayer) (Object) this)) ci.cancel();
	}
}
