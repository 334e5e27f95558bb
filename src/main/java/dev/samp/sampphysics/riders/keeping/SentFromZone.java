package dev.samp.sampphysics.riders.keeping;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.riders.riding.InsideFlagExtra;
import dev.samp.sampphysics.world.Where;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Lends entities their zone spot while their packets are written, and flags packets of entities inside a pod. */
public final class SentFromZone {
	private SentFromZone() {}

	/** Gives the entity its world spot back after sending. */
	public static void afterSend(Entity sent) {
		Rider.of(sent).takeBackWorldSpot();
	}

	/** Lends the entity the current pose of its footing, if that pod is still there. */
	public static void beforeOwnSend(Entity player) {
		Pod footing = Rider.of(player).footing();
		// A removed footing lends nothing. The own player gets the current pose, while tracked
		// entities get the last pose.
		Rider.of(player).lendZoneSpot(footing == null || footing.isRemoved() ? null : footing.pose());
	}

	/** Lends the tracked entity the last pose of its footing; returns whether it is inside a pod. */
	public static boolean beforeTrackedSend(Entity tracked) {
		// Checked before lending, so it reflects the entity's spot before the loan.
		boolean inside = Where.pod(tracked) != null;
		Pod footing = Rider.of(tracked).footing();
		Rider.of(tracked).lendZoneSpot(footing == null ? null : footing.lastPose());
		return inside;
	}

	public static void markInside(Packet<?> packet, boolean inside) {
		// Only ever sets the flag, never clears it. Packets without the extra are left alone.
		if (inside && packet instanceof InsideFlagExtra flagged) flagged.sampphysics$setInsideZone(true);
	}
}
