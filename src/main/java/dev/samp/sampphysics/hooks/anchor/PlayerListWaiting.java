/*
 * Mixin into the server's player list that keeps pod-arrival waiting attached to a player through
 * joining and respawning. When a player joins, PodArrivals is told to make the client wait, and
 * after a respawn the wait is moved onto the player object that respawn returns.
 */
package dev.samp.sampphysics.hooks.anchor;

import dev.samp.sampphysics.riders.keeping.PodArrivals;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerListWaiting {
	/**
	 * At TAIL, the client is only told to wait after vanilla has finished placing the player in
	 * the world.
	 */
	@Inject(at = @At("TAIL"), method = "placeNewPlayer")
	private void sampphysics$tellTheClientToWait(Connection connection,
			ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
		PodArrivals.tellClientToWait(player);
	}

	// The respawned player is a new object: the wait moves from the old one to it.
	@Inject(at = @At("TAIL"), method = "respawn")
	private void sampphysics$carryTheWaitOver(ServerPlayer oldPlayer, boolean keepAllPlayerData,
			Entity.RemovalReason reason, CallbackInfoReturnable<ServerPlayer> cir) {
		// At TAIL the return value is the freshly built player, so both the old and new objects
		// are available here.
		PodArrivals.carryWaitOver(oldPlayer, cir.getReturnValue());
	}
}
