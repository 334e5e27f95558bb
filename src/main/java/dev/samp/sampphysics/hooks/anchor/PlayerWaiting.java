package dev.samp.sampphysics.hooks.anchor;

import dev.samp.sampphysics.riders.Rider;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerWaiting {
	/**
	 * Targets Player rather than ServerPlayer, so every player on the server counts its waiting
	 * ticks, before vanilla's tick. The client player counts in PodArrivals.clientMayGo.
	 */
	@Inject(at = @At("HEAD"), method = "tick")
	private void sampphysics$countWaitingTicks(CallbackInfo ci) {
		Player self = (Player) (Object) this;
		if (!self.level().isClientSide()) Rider.of(self).countWaiting();
	}
}
