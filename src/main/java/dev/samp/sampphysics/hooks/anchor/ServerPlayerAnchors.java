/*
 * Mixin into the server player that sends its respawn point, respawning, bed reach and saved data
 * through PodArrivals, so a respawn can be pinned to a pod. Setting a respawn position records a
 * pin, copying a player carries the pin along, and respawning asks PodArrivals before vanilla
 * searches. The pin is written and read with the player's save data. Every tick starts with a
 * release check, and a bed standing on a pod has its reach decided by PodArrivals.
 */
package dev.samp.sampphysics.hooks.anchor;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.keeping.PodArrivals;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerAnchors {
	/**
	 * Shadowed so the copy hook can assign the field itself, because that hook cancels vanilla's
	 * copy.
	 */
	@Shadow
	private ServerPlayer.RespawnConfig respawnConfig;

	/**
	 * HEAD placement runs the release check before any of vanilla's tick for this player.
	 */
	@Inject(at = @At("HEAD"), method = "tick")
	private void sampphysics$releaseOnceThePodIsHere(CallbackInfo ci) {
		PodArrivals.releaseOnceHere((ServerPlayer) (Object) this);
	}

	/**
	 * Not cancellable: PodArrivals sees the incoming config, which may be null, and vanilla still
	 * stores it afterwards.
	 */
	@Inject(at = @At("HEAD"), method = "setRespawnPosition")
	private void sampphysics$pinRespawnToPod(@Nullable ServerPlayer.RespawnConfig respawnConfig, boolean sendBedMessage, CallbackInfo ci) {
		PodArrivals.pinRespawn((ServerPlayer) (Object) this, respawnConfig);
	}

	// The respawn config is copied together with its pod pin, replacing vanilla's copy.
	@Inject(at = @At("HEAD"), method = "copyRespawnPosition", cancellable = true)
	private void sampphysics$copyRespawnWithItsPin(ServerPlayer other, CallbackInfo ci) {
		this.respawnConfig = PodArrivals.copyPin((ServerPlayer) (Object) this, other);
		// Without cancelling, vanilla's own copy would run next and overwrite the config just
		// assigned.
		ci.cancel();
	}

	// Bound to a pod, you come back on it; otherwise vanilla finds the respawn position.
	@Inject(at = @At("HEAD"), method = "findRespawnPositionAndUseSpawnBlock", cancellable = true)
	private void sampphysics$respawnOnThePod(boolean useSpawnBlock,
			TeleportTransition.PostTeleportTransition postTeleportTransition, CallbackInfoReturnable<TeleportTransition> cir) {
		TeleportTransition inThePod = PodArrivals.respawnOnPod((ServerPlayer) (Object) this, postTeleportTransition);
		// A null result leaves the callback alone, so vanilla's respawn search runs as usual.
		if (inThePod != null) cir.setReturnValue(inThePod);
	}

	/**
	 * At TAIL the pod data is written after vanilla's own fields into the same output.
	 */
	@Inject(at = @At("TAIL"), method = "addAdditionalSaveData")
	private void sampphysics$saveRespawnPinAndSpot(ValueOutput output, CallbackInfo ci) {
		PodArrivals.save((ServerPlayer) (Object) this, output);
	}

	@Inject(at = @At("TAIL"), method = "readAdditionalSaveData")
	private void sampphysics$loadRespawnPin(ValueInput input, CallbackInfo ci) {
		// Runs after vanilla has read its own fields, so anything vanilla restores is already in
		// place.
		PodArrivals.loadPin((ServerPlayer) (Object) this, input);
	}

	// A bed on a pod decides its reach through the pod.
	@Inject(at = @At("HEAD"), method = "isReachableBedBlock", cancellable = true)
	private void sampphysics$reachBedOnPod(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		ServerPlayer player = (ServerPlayer) (Object) this;
		Pod pod = Where.pod(player.level(), pos);
		// Where.pod gives null off a pod, and then the callback is untouched and vanilla's reach
		// check decides.
		if (pod != null) cir.setReturnValue(PodArrivals.bedInReach(player, pod, pos));
	}
}
