package dev.samp.sampphysics.riders.keeping;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.riders.riding.MovePlayerPacketExtra;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

/**
 * Server-side handling of player move packets in and near pods.
 */
public final class ServerMoveChecks {
	private ServerMoveChecks() {}

	/** Whether the player stands on a pod or has one close by. */
	public static boolean podExcusesSpeed(ServerPlayer mover) {
		return Rider.of(mover).footing() != null || podClose(mover);
	}

	/** Rewrites a move packet's zone position to the world spot; a position elsewhere in the pod grid is
	 *  replaced by the player's current one. */
	public static void settle(ServerboundMovePlayerPacket move, ServerPlayer sender) {
		if (!move.hasPosition()) return;
		double x = move.getX(0), y = move.getY(0), z = move.getZ(0);
		Rider rider = Rider.of(sender);
		// Looked up by x and z alone; y plays no part in picking the pod.
		Pod inside = Where.pod(sender.level(), x, z);
		if (inside != null) {
			rider.landOn(inside);
			Vector3d world = inside.pose().toWorld(new Vector3d(x, y, z));
			((MovePlayerPacketExtra) move).sampphysics$moveTo(world.x, world.y, world.z);
		} else {
			PodGrid grid = PodGrid.forLevel(sender.level());
			// A grid position outside any pod is replaced by the player's current spot.
			if (grid != null && grid.withinGrid(BlockPos.containing(x, y, z)))
				((MovePlayerPacketExtra) move).sampphysics$moveTo(sender.getX(), sender.getY(), sender.getZ());
			// The footing is cleared whenever the packet is not inside a pod.
			rider.landOn(null);
		}
	}

	/** Whether any pod overlaps the player's box grown by 2. */
	private static boolean podClose(ServerPlayer mover) {
		try {
			// Any single overlapping pod is enough. Errors count as none.
			return Where.overlapping(mover.level(), new Bounds(mover.getBoundingBox()).grow(2)).iterator().hasNext();
		} catch (Throwable ignored) {
			return false;
		}
	}
}
