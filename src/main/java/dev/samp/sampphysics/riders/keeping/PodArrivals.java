package dev.samp.sampphysics.riders.keeping;

import dev.samp.sampphysics.anchor.Anchors;
import dev.samp.sampphysics.anchor.LoginPoints;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.save.WorldMarker;
import dev.samp.sampphysics.world.Where;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Respawn points pinned on pods, and players waiting for a pod to arrive before they may move. */
public final class PodArrivals {
	/**
	 * Must match the literal key written in save.
	 */
	private static final String RESPAWN_POINT_KEY = "RespawnPoint";

	private PodArrivals() {}

	/** Whether the player, seen in the pod's zone, stands within 3 blocks sideways and 2 up or down of the bed. */
	public static boolean bedInReach(ServerPlayer player, Pod pod, BlockPos bed) {
		Vec3 standing = pod.pose().toZone(player.position());
		Vec3 bedFoot = Vec3.atBottomCenterOf(bed);
		// Compared in zone coordinates against the bed's bottom centre. A bed at (10,64,5) gives
		// (10.5,64,5.5), so x from 7.5 to 13.5 counts.
		return Math.abs(standing.x - bedFoot.x) <= 3 && Math.abs(standing.y - bedFoot.y) <= 2
				&& Math.abs(standing.z - bedFoot.z) <= 3;
	}

	/** Hands the pod the old player was to respawn on over to the respawned player and tells their client to wait. */
	public static void carryWaitOver(ServerPlayer oldPlayer, ServerPlayer reborn) {
		Rider.Arrival arrival = Rider.of(oldPlayer).arrivalAfterRespawn();
		// Without an arrival, nothing is carried over and no wait is sent.
		if (arrival == null) return;
		Rider.of(reborn).waitFor(arrival.pod(), arrival.spot());
		Wire.send(reborn, new ToClient.HoldPlayer(arrival.pod(), arrival.spot()));
	}

	/** Whether the client player may move: not while waiting for a pod that isn't fully here yet. */
	public static boolean clientMayGo(Player self) {
		Rider rider = Rider.of(self);
		// Counted on every call, including calls where the player is not waiting.
		rider.countWaiting();
		if (rider.awaitedPod() != null) {
			// A pod that is present but not yet complete still holds the player back.
			if (!(rider.awaitedPodIfHere() instanceof DrawnPod pod) || !pod.isComplete()) return false;
			// stepOntoAwaited runs while the awaited pod is still set; stopWaiting comes after it.
			rider.stepOntoAwaited();
			rider.stopWaiting();
		}
		return true;
	}

	/** Copies the respawn config and, if there is one, the pod anchor along with it. */
	public static ServerPlayer.@Nullable RespawnConfig copyPin(ServerPlayer to, ServerPlayer from) {
		ServerPlayer.RespawnConfig copied = from.getRespawnConfig();
		// When there is no respawn config, the new player's anchor is cleared instead of copied.
		Rider.of(to).setRespawnAnchor(copied == null ? null : Rider.of(from).respawnAnchor());
		return copied;
	}

	public static void loadPin(ServerPlayer player, ValueInput input) {
		Rider rider = Rider.of(player);
		// A missing key leaves the rider's current anchor untouched.
		input.read(RESPAWN_POINT_KEY, UUIDUtil.CODEC).ifPresent(id -> rider.setRespawnAnchor(id));
	}

	/** Drops any old anchor and, if the new respawn spot lies in a live pod, pins an anchor there. */
	public static void pinRespawn(ServerPlayer player, ServerPlayer.@Nullable RespawnConfig config) {
		Rider rider = Rider.of(player);
		Anchors anchors = Anchors.of(player.level());
		UUID oldPin = rider.respawnAnchor();
		// The old anchor is dropped even when the new config is null, so clearing the respawn
		// point also removes its pin.
		if (oldPin != null) {
			anchors.drop(oldPin);
			rider.setRespawnAnchor(null);
		}
		if (config == null) return;
		BlockPos spot = config.respawnData().pos();
		// Only spots in a live pod get an anchor. Anywhere else leaves the player unpinned.
		if (!(Where.pod(player.level(), spot) instanceof LivePod pod)) return;
		rider.setRespawnAnchor(anchors.placeOn(Vec3.atCenterOf(spot), pod));
	}

	/** Lets a waiting player go once the awaited pod is here. */
	public static void releaseOnceHere(ServerPlayer player) {
		Rider rider = Rider.of(player);
		Pod arrived = rider.awaitedPodIfHere();
		// Until the pod is here, the player keeps waiting. Unlike the client check, completeness
		// is not tested.
		if (arrived == null) return;
		rider.landOn(arrived);
		rider.stepOntoAwaited();
		rider.stopWaiting();
	}

	/** The transition to the respawn anchor pinned on a pod; {@code null} when there is none to use. */
	public static @Nullable TeleportTransition respawnOnPod(ServerPlayer player, TeleportTransition.PostTeleportTransition then) {
		Rider rider = Rider.of(player);
		UUID pin = rider.respawnAnchor();
		ServerPlayer.RespawnConfig config = player.getRespawnConfig();
		// Returning null leaves the normal respawn in place.
		if (pin == null || config == null || WorldMarker.isOlder()) return null;
		ServerLevel respawnLevel = player.level().getServer().getLevel(config.respawnData().dimension());
		if (respawnLevel == null) return null;
		Anchors.LoginSpot taken = Anchors.of(respawnLevel).takeOut(pin, false);
		// The anchor is gone, so the pin is cleared and the respawn is handled as a missing
		// respawn block.
		if (taken == null) {
			rider.setRespawnAnchor(null);
			return TeleportTransition.missingRespawnBlock(player, then);
		}
		// An arrival is recorded only when the anchor sits on a pod.
		if (taken.podKey() != null) rider.setRespawnArrival(new Rider.Arrival(taken.podKey(), taken.pointOnPod()));
		// Arrives with zero velocity and pitch 0, keeping the configured yaw.
		return new TeleportTransition(respawnLevel, Vectors.toMinecraft(taken.position()), Vec3.ZERO, config.respawnData().yaw(), 0.0F, then);
	}

	public static void save(ServerPlayer player, ValueOutput output) {
		// A null anchor is stored as absent, so loadPin leaves the rider's anchor unchanged.
		output.storeNullable("RespawnPoint", UUIDUtil.CODEC, Rider.of(player).respawnAnchor());
		LoginPoints.remember(player, output);
	}

	/** Tells the client which pod to wait for, if the player is waiting for one. */
	public static void tellClientToWait(ServerPlayer player) {
		Rider rider = Rider.of(player);
		UUID podId = rider.awaitedPod();
		if (podId != null) Wire.send(player, new ToClient.HoldPlayer(podId, rider.awaitedSpot()));
	}
}
