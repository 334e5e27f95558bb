package dev.samp.sampphysics.riders.keeping;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.PodEntities;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.riders.riding.EntityStickPackets;
import dev.samp.sampphysics.world.Where;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Client-side handling of spots that arrive inside a pod's zone, moving them out to where the pod is in the world. */
public final class ArrivingSpots {
	private ArrivingSpots() {}

	/** Moves the local player out of a pod's zone to the matching world spot. */
	public static void neverLandInZone(LocalPlayer self) {
		Pod landedIn = Where.pod(self);
		// A player outside every pod is left where it is.
		if (landedIn != null) {
			self.setPos(landedIn.pose().toWorld(self.position()));
			// The previous position is reset as well as the current one.
			PodEntities.resetPreviousPosition(self);
		}
	}

	/** The spot an entity should be synced to; {@code null} when it is stuck to a pod that can't be found. */
	@Nullable
	public static Vec3 syncSpot(ClientLevel level, Entity entity, Vec3 spot) {
		Vec3 fixed = EntityStickPackets.handle(level, entity, spot, false);
		if (fixed == null) return spot;
		// STUCK is compared by identity, so it works only as a marker value. Any other non-null
		// result is used as is.
		if (fixed != EntityStickPackets.STUCK) return fixed;
		Rider rider = Rider.of(entity);
		Vec3 held = rider.heldSpot();
		Pod pod = held == null ? null : Where.pod(level, held);
		// When the entity is stuck but its held spot is missing or lies in no pod, the sync gives
		// null.
		if (pod == null) return null;
		// The new zone spot is held before it is mapped, so the next sync reads this spot.
		rider.hold(spot);
		return pod.pose().toWorld(spot);
	}

	/** An absolute teleport of a remotely controlled entity into a pod's zone, moved to the world spot;
	 *  anything else, or any failure, leaves the change as it was. */
	public static PositionMoveRotation teleported(ClientLevel level, PositionMoveRotation change, Set<Relative> relatives, Entity entity, ClientboundTeleportEntityPacket teleport) {
		try {
			// Absolute only when none of X, Y and Z is relative. A partly relative teleport is
			// never moved.
			boolean absolute = !relatives.contains(Relative.X) && !relatives.contains(Relative.Y) && !relatives.contains(Relative.Z);
			if (entity.isLocalInstanceAuthoritative() || !absolute || EntityStickPackets.flaggedInside(teleport) || !PodEntities.canMoveOut(entity)) return change;
			return seenInWorld(level, change, entity);
		} catch (Throwable ignored) {
			return change;
		}
	}

	private static PositionMoveRotation seenInWorld(ClientLevel level, PositionMoveRotation change, Entity entity) {
		Vec3 zoneSpot = change.position();
		Pod pod = Where.pod(level, zoneSpot);
		Rider rider = Rider.of(entity);
		if (pod == null) {
			// A teleport outside every pod clears the held spot.
			rider.hold(null);
			return change;
		}
		// Only living entities keep their zone spot.
		if (entity instanceof LivingEntity) rider.hold(zoneSpot);
		return new PositionMoveRotation(pod.pose().toWorld(zoneSpot), change.deltaMovement(), change.yRot(), change.xRot());
	}
}
