/*
 * Places a joining player at a pod login point before vanilla's player list takes them in.
 */
package dev.samp.sampphysics.hooks.anchor;

import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.anchor.LoginPoints;

import java.util.Optional;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.network.config.PrepareSpawnTask$Ready")
public abstract class PrepareSpawnArrival {
	// With its saved data read and before the player list places it, a login point on a pod places the player there.
	@Inject(method = "spawn", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;placeNewPlayer(Lnet/minecraft/network/Connection;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/network/CommonListenerCookie;)V"))
	private void sampphysics$arriveAtLoginPoint(Connection connection, CommonListenerCookie cookie,
			CallbackInfoReturnable<ServerPlayer> cir, @Local ServerPlayer player, @Local Optional<ValueInput> saved) {
		// Passes the player, its saved data and its current position to placeOnArrival, and snaps
		// the player to whatever position comes back. Because the injection sits just before
		// placeNewPlayer, vanilla then places the player from that spot.
		player.snapTo(LoginPoints.placeOnArrival(player, saved, player.position()));
	}
}
