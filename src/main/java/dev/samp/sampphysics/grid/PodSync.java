package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.zone.HiddenChunkHolder;
import dev.samp.sampphysics.zone.ServerZone;
import dev.samp.sampphysics.zone.ZoneChunkSender;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * What the server sends its watchers about pods.
 *
 * <p>Each pod has a set of players that see it (the audience). Players coming in range get the whole pod with its zone's
 * chunks, players leaving range are told the pod is gone. Moves, stops and resizes are sent to the audience every tick.</p>
 */
public class PodSync {
	/**
	 * The most poses one Poses message carries.
	 */
	private static final int POSES_PER_MESSAGE = 16;
	private final ServerLevel level;
	/// Pods added since the last tick, still to be introduced to players.
	private final List<LivePod> fresh;
	/// Players who were last sent moving poses and are still owed an empty Poses once nothing changes for them.
	private final Set<UUID> timed;
	/// How many ticks this sync ran already.
	private int tickNumber;
	/// What the system's clock said when the last Poses went out, so a tick knows how long it covered.
	private long lastSentAt;

	public PodSync(ServerLevel level) {
		this.level = level;
		this.fresh = new ObjectArrayList<>();
		this.timed = new ObjectOpenHashSet<>();
		// -1 means no Poses has been sent yet; sendMotion checks for it.
		this.lastSentAt = -1;
	}

	/**
	 * Take over a pod that just came to exist, in the next tick's packets every fresh pod must appear once.
	 *
	 * @param pod the pod now held responsible
	 */
	public void added(LivePod pod) {
		fresh.add(pod);
	}

	/**
	 * Stop being responsible for a pod and tell its watchers it is gone
	 *
	 * @param pod a pod stopping to exist
	 */
	public void removed(LivePod pod) {
		// Removing the pod from fresh keeps a pod that goes away before the next tick from ever
		// being introduced.
		fresh.remove(pod);
		ToClient.PodGone gone = new ToClient.PodGone(keyOf(pod));
		for (UUID id : pod.audience().players()) {
			ServerPlayer found = level.getServer().getPlayerList().getPlayer(id);
			if (found != null) {
				Wire.send(found, gone);
			}
		}
	}

	/**
	 * Do one tick's worth of syncing: introduce fresh pods, update each pod's audience, send changed bounds and then the
	 * motion
	 *
	 * @param grid the grid this sync is responsible for
	 */
	public void tick(PodGrid grid) {
		// Fresh pods are introduced before followPlayers, so their audience is already filled and
		// followPlayers does not show them again without the split message.
		for (LivePod pod : fresh) {
			if (!pod.isRemoved()) {
				introduce(pod, grid);
			}
		}
		fresh.clear();
		for (Pod pod : grid.allPods()) {
			if (!pod.isRemoved()) {
				followPlayers((LivePod) pod);
			}
		}
		for (Pod pod : grid.allPods()) {
			if (!pod.isRemoved()) {
				// Resizes go out before this tick's motion.
				sendBoxIfChanged((LivePod) pod);
			}
		}
		sendMotion(grid);
	}

	/**
	 * Say what changed on a pod since its pose was last sent: a move, a stop, or nothing.
	 *
	 * @param pod which pod being asked
	 * @return the change with the stopped flag set for a stop, or nothing if the clients already know the pod's state
	 */
	@Nullable
	private static Changed changeOf(LivePod pod) {
		Pose now = pod.pose();
		Audience audience = pod.audience();
		// The pose is compared with the last pose that was sent, not with last tick's, so slow
		// drift still adds up to a send.
		if (!now.closeTo(audience.sentPose(), 0.0009375, Math.toRadians(0.015))) {
			audience.sentPose().set(now);
			audience.sentStill(false);
			return new Changed(pod, false);
		}
		if (!audience.sentStill()) {
			// The pose has settled; tell the clients once that it stopped
			audience.sentStill(true);
			return new Changed(pod, true);
		}
		return null;
	}

	/**
	 * Drop players who left or went out of range from a pod's audience and add players who came in range
	 *
	 * @param pod which pod gets followed
	 */
	private void followPlayers(LivePod pod) {
		Vector3dc at = pod.pose().position();
		Iterator<UUID> shown = pod.audience().players().iterator();
		while (shown.hasNext()) {
			UUID id = shown.next();
			ServerPlayer here = playerHere(id);
			// A player who left this level but is still online is told the pod is gone; a player
			// who went offline is only dropped.
			if (here == null) {
				ServerPlayer elsewhere = level.getServer().getPlayerList().getPlayer(id);
				if (elsewhere != null) {
					Wire.send(elsewhere, new ToClient.PodGone(keyOf(pod)));
				}
				shown.remove();
				continue;
			}
			if (!inRange(here, at)) {
				Wire.send(here, new ToClient.PodGone(keyOf(pod)));
				shown.remove();
			}
		}
		Collection<UUID> players = pod.audience().players();
		// Players coming into range later get the whole pod, never the split message.
		for (ServerPlayer nearby : level.players()) {
			if (inRange(nearby, at) && !players.contains(nearby.getUUID())) {
				players.add(nearby.getUUID());
				showWhole(nearby, pod, null);
			}
		}
	}

	/**
	 * Tell whether a player is within the sync range of a point
	 *
	 * @param viewer whom we judge
	 * @param at where
	 * @return whether that distance is small enough
	 */
	private boolean inRange(Player viewer, Vector3dc at) {
		double range = EngineOptions.SYNC_RANGE.getAsDouble();
		// Squared distances are compared, e.g. a range of 64 against 4096.
		return at.distanceSquared(viewer.getX(), viewer.getY(), viewer.getZ()) < range * range;
	}

	/**
	 * Add every player in range to a fresh pod's audience and send them the pod's current state plus the whole zone
	 *
	 * @param pod which pod comes into existence
	 * @param grid the grid holding live pods, to find a parent of this pod in
	 */
	private void introduce(LivePod pod, PodGrid grid) {
		Collection<UUID> players = pod.audience().players();
		Vector3dc at = pod.pose().position();
		for (ServerPlayer nearby : level.players()) {
			if (inRange(nearby, at)) {
				players.add(nearby.getUUID());
			}
		}
		// A pod split off from a parent tells the clients which pod and which pose it came from
		UUID parentId = pod.splits().parent();
		// If the parent is no longer in the grid, no split message is sent.
		Pod parent = parentId == null ? null : grid.owningPod(parentId);
		for (UUID id : players) {
			ServerPlayer viewer = playerHere(id);
			if (viewer == null) {
				throw new IllegalStateException("A player picked as watcher a moment ago is gone");
			}
			ToClient split = parent == null ? null
					: new ToClient.PodSplit(pod.id(), parent.id(), pod.splits().poseBefore());
			showWhole(viewer, pod, split);
		}
		// The parent is forgotten after the introduction, so the split goes out only once.
		pod.splits().forgetParent();
	}

	/**
	 * The key a client knows a pod's zone by, relative to the corner of the grid's cells
	 *
	 * @param pod which pod is being keyed
	 * @return the client's key for that zone's pod
	 */
	private long keyOf(LivePod pod) {
		ZoneCells cells = PodGrid.forLevel(level).cells();
		ChunkPos zone = pod.zone().zoneCoords;
		// The key is relative to the cells' corner, e.g. zone (130, -5) with corner (128, -8)
		// packs (2, 3).
		return ChunkPos.pack(zone.x() - cells.cornerX(), zone.z() - cells.cornerZ());
	}

	/**
	 * The player with this UUID in this level
	 *
	 * @param id who is being asked for
	 * @return that player, or null if he is not in this level
	 */
	@Nullable
	private ServerPlayer playerHere(UUID id) {
		return (ServerPlayer) level.getPlayerByUUID(id);
	}

	/**
	 * Notify all watchers of a pod resizing, if it did
	 *
	 * @param pod which pod has possibly just resized
	 */
	private void sendBoxIfChanged(LivePod pod) {
		BlockBounds bounds = pod.zone().getBoundingBox();
		BlockBounds sent = pod.audience().sentBounds();
		// The sent bounds are updated before the send, so each resize goes out once per change.
		if (!bounds.equals(sent)) {
			sent.set(bounds);
			pod.audience().send(Wire.packet(new ToClient.PodResized(keyOf(pod), bounds)));
		}
	}

	/**
	 * Collate all pods' changes into the Poses each player gets and send the lot
	 *
	 * @param grid the pods whose changes end up inside a message
	 */
	private void sendMotion(PodGrid grid) {
		Map<UUID, List<Changed>> perPlayer = new Object2ObjectOpenHashMap<>();
		for (Pod pod : grid.allPods()) {
			// changeOf updates the audience's sent state, so it runs exactly once per live pod per
			// tick, even if none of its watchers is in this level.
			Changed changed = pod.isRemoved() ? null : changeOf((LivePod) pod);
			if (changed != null) {
				for (UUID id : changed.pod().audience().players()) {
					if (playerHere(id) != null) {
						perPlayer.computeIfAbsent(id, unused -> new ArrayList<>()).add(changed);
					}
				}
			}
		}
		long now = System.currentTimeMillis();
		// Before the first send, the server's target tick length stands in for the measured time
		int sinceLast = lastSentAt == -1 ? (int) (1000.0 / level.getServer().tickRateManager().tickrate())
				: (int) (now - lastSentAt);
		lastSentAt = now;

		// A player who got poses before but has nothing this tick gets one empty Poses and leaves the set
		timed.addAll(perPlayer.keySet());
		Iterator<UUID> waiting = timed.iterator();
		while (waiting.hasNext()) {
			UUID id = waiting.next();
			ServerPlayer viewer = playerHere(id);
			if (viewer == null) {
				waiting.remove();
				continue;
			}
			if (!perPlayer.containsKey(id)) {
				Wire.send(viewer, new ToClient.Poses(tickNumber, sinceLast, true, List.of()));
				waiting.remove();
			}
		}
		for (Map.Entry<UUID, List<Changed>> forPlayer : perPlayer.entrySet()) {
			// Every key was added only after playerHere found the player, so the viewer is not
			// null here.
			sendPoses(playerHere(forPlayer.getKey()), forPlayer.getValue(), sinceLast);
		}
		// tickNumber advances every tick, whether anything was sent or not.
		tickNumber++;
	}

	/**
	 * Send one player the changes of this tick: stops go out on their own, moves are batched into Poses.
	 *
	 * @param viewer whom the poses go to
	 * @param changes this player's changes
	 * @param sinceLast how many milliseconds the tick covered
	 */
	private void sendPoses(ServerPlayer viewer, final List<Changed> changes, int sinceLast) {
		List<ToClient.Moved> moving = new ObjectArrayList<>();
		for (Changed changed : changes) {
			if (changed.stopped()) {
				Wire.send(viewer, new ToClient.PodStopped(keyOf(changed.pod())));
				continue;
			}
			// Every player, the singleplayer owner included, gets a copy of the pose
			moving.add(new ToClient.Moved(keyOf(changed.pod()), new Pose(changed.pod().pose())));
		}
		// At most POSES_PER_MESSAGE moves per Poses
		for (int from = 0; from < moving.size(); from += POSES_PER_MESSAGE) {
			// Moves are split into chunks, e.g. 40 moves become 16, 16 and 8; the copy is needed
			// because subList is a view on moving.
			List<ToClient.Moved> some = moving.subList(from, Math.min(moving.size(), from + POSES_PER_MESSAGE));
			Wire.send(viewer, new ToClient.Poses(tickNumber, sinceLast, false, List.copyOf(some)));
		}
	}

	/**
	 * Send the contents of a pod to an interested player.
	 *
	 * @param viewer who gets the pod
	 * @param pod which pod is sent in its entirety
	 * @param extra something the client ought to hear before the pod's chunks, like where it split from, or null
	 */
	private void showWhole(ServerPlayer viewer, LivePod pod, @Nullable ToClient extra) {
		long key = keyOf(pod);
		ServerZone zone = pod.zone();
		// Finish the zone's light before its chunks go out
		zone.finishLight();
		Collection<HiddenChunkHolder> held = zone.heldChunks();
		// The capacity covers PodShown, the optional extra and PodReady, plus one entry per held
		// chunk.
		ObjectList<Packet<? super ClientGamePacketListener>> bundle = new ObjectArrayList<>(3 + held.size());
		bundle.add(Wire.packet(new ToClient.PodShown(key, pod.id(), new Pose(pod.lastPose()), new Pose(pod.pose()), zone.getBoundingBox(),
				pod.name(), tickNumber)));
		if (extra != null) {
			bundle.add(Wire.packet(extra));
		}
		for (HiddenChunkHolder holder : held) {
			ZoneChunkSender.sendZoneChunk(viewer, bundle::add, zone.getLightEngine(), holder.getChunk());
		}
		bundle.add(Wire.packet(new ToClient.PodReady(key)));
		// Everything goes out as one bundle, so the client gets PodShown, the chunks and PodReady
		// together.
		viewer.connection.send(new ClientboundBundlePacket(bundle));
		// The points of interest are sent only after the bundle.
		for (HiddenChunkHolder holder : held) {
			ZoneChunkSender.sendZonePoi(level, holder.getChunk());
		}
		PodExtensions.shown(viewer, pod);
	}

	/**
	 * A change of one pod this tick.
	 *
	 * @param pod the changed pod
	 * @param stopped whether the pod came to rest rather than moved
	 */
	private record Changed(LivePod pod, boolean stopped) {
	}
}
