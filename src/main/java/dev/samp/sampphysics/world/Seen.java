package dev.samp.sampphysics.world;

import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;

import lombok.experimental.UtilityClass;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Conversions between the zone frame of pods and the world frame they are seen in.
 */
@UtilityClass
public class Seen {
	/**
	 * One fresh vector serves as both source and destination.
	 */
	private Vector3d inWorld(Level level, double x, double y, double z) {
		var scratch = new Vector3d(x, y, z);
		return inWorld(level, scratch, scratch);
	}

	/**
	 * The world position of a level-local point. Points outside of every pod are returned as
	 * they are.
	 */
	public Vec3 inWorld(Level level, Position local) {
		// Only x and z pick the pod; y never matters.
		var pod = Where.pod(level, local);
		if (pod == null) {
			// A Vec3 input is returned as the same instance, so nothing is allocated outside pods.
			return local instanceof Vec3 vec ? vec : new Vec3(local.x(), local.y(), local.z());
		}

		var point = LevelState.of(level).poseOf(pod).toWorld(new Vector3d(local.x(), local.y(), local.z()));
		return new Vec3(point.x, point.y, point.z);
	}

	/**
	 * Squared distance between two level-local points in the world frame, a frame-aware
	 * counterpart of {@link Vec3#distanceToSqr}.
	 */
	public double squaredInWorld(Level level, Vec3 a, Vec3 b) {
		// Each point is converted by its own pod, so points in different pods, or one outside, are
		// compared in one frame.
		var aInWorld = inWorld(level, a);
		var bInWorld = inWorld(level, b);
		double x = aInWorld.x - bInWorld.x;
		double y = aInWorld.y - bInWorld.y;
		double z = aInWorld.z - bInWorld.z;
		return x * x + y * y + z * z;
	}

	/**
	 * Squared distance between two level-local spots after both are carried into the world
	 * frame.
	 */
	public double apartSquared(Level level, Position a, Position b) {
		return inWorld(level, a.x(), a.y(), a.z()).distanceSquared(inWorld(level, b.x(), b.y(), b.z()));
	}

	/** {@link #apartSquared} with the far spot as loose coordinates. */
	public double apartSquared(Level level, Position a, double bx, double by, double bz) {
		return inWorld(level, a.x(), a.y(), a.z()).distanceSquared(inWorld(level, bx, by, bz));
	}

	/** {@link #inWorld(Level, Position)} writing the result into {@code dest}. */
	public Vector3d inWorld(Level level, Vector3dc point, Vector3d dest) {
		var pod = Where.pod(level, point.x(), point.z());
		// dest may be the same object as point; outside a pod it is just copied.
		return pod == null ? dest.set(point) : LevelState.of(level).poseOf(pod).toWorld(point, dest);
	}

	/**
	 * The world velocity at a level-local point, written into {@code dest}; zero outside of
	 * every pod. See {@link #motionOf}.
	 */
	public Vector3d motionAt(Level level, Vector3dc point, Vector3d dest) {
		var pod = Where.pod(level, point.x(), point.z());
		return pod == null ? dest.zero() : motionOf(pod, point, dest);
	}

	/** {@link #motionAt(Level, Vector3dc, Vector3d)} for one position. */
	public Vec3 motionAt(Level level, Position point) {
		var dest = motionAt(level, new Vector3d(point.x(), point.y(), point.z()), new Vector3d());
		return new Vec3(dest.x, dest.y, dest.z);
	}

	/**
	 * The world velocity of a zone point of the given pod: from its rigid body motion while the
	 * pod is live, otherwise from the change between its last and current pose.
	 */
	public Vector3d motionOf(Pod pod, Vector3dc point, Vector3d dest) {
		var pose = pod.pose();

		// A live pod that is not gone uses rigid motion: velocity plus spin crossed with the
		// offset from the pod's world position.
		if (pod instanceof LivePod live && !live.isGone()) {
			var motion = live.motion();
			var velocity = motion.velocity(new Vector3d());
			var spin = motion.spin(new Vector3d());
			// The offset lives in dest; cross reads it before writing the result back into dest.
			var offset = pose.toWorld(point, dest).sub(pose.position());

			return spin.cross(offset, dest).add(velocity);
		}

		// This must be a fresh vector because the last pose is written into dest.
		var now = pose.toWorld(point, new Vector3d());
		var last = pod.lastPose().toWorld(point, dest);
		// This turns the change per step into a change per second: a shift of 0.05 blocks gives 1
		// block per second.
		return now.sub(last, dest).mul(20); // blocks / second
	}

	/** Reach check against a zone box, from the player's eye in the frame of the pod at the block. */
	public boolean reachesInPod(Player player, Vec3i world, AABB zone, double slack) {
		var pod = Where.pod(player.level(), world);
		return reachesInPod(player, pod, zone, slack);
	}

	/** Reach check against a zone box, from the player's eye in the frame of the pod at the position. */
	public boolean reachesInPod(Player player, Position position, AABB zoneBox, double slack) {
		var pod = Where.pod(player.level(), position);
		return reachesInPod(player, pod, zoneBox, slack);
	}

	/**
	 * Reach check in the world frame from the player's eye to the block center, with the given
	 * slack and one more block.
	 */
	public boolean reachesWithSlack(ServerPlayer player, BlockPos pos, double slack) {
		var level = player.level();
		if (level == null) return false;
		// One more block is allowed than the plain range, measured to the block center. With a
		// range of 4.5 and slack 0, the limit is 5.5, or 30.25 squared.
		var reach = player.blockInteractionRange() + slack + 1;
		return apartSquared(level, player.getEyePosition(), Vec3.atCenterOf(pos)) < reach * reach;
	}

	private boolean reachesInPod(Player player, @Nullable Pod pod, AABB zoneBox, double slack) {
		// Without a pod this fails outright; there is no fallback to a world check.
		if (pod == null) return false;

		var reach = player.blockInteractionRange() + slack;
		// The eye is brought into the zone frame so it matches the zone box; no extra block is
		// added here.
		var eye = pod.pose().toZone(player.getEyePosition());
		return zoneBox.distanceToSqr(eye) < reach * reach;
	}

	/**
	 * The compass turn toward a target in a pod, as a fraction of a full circle, measured from the
	 * holder in the pod's last zone frame.
	 */
	public double compassTurnInPod(Pod pod, Vec3 holder, BlockPos target) {
		var targetZone = pod.lastPose().toZone(Vec3.atCenterOf(target));
		// The holder must already be in the last zone frame. The result lies in (-0.5, 0.5]; a
		// target straight along +z gives 0.25.
		return Math.atan2(targetZone.z() - holder.z(), targetZone.x() - holder.x()) / (Mth.PI * 2);
	}

	/** Distance between two level-local points in the world frame. */
	public float distanceInWorld(Level level, Vec3 a, Vec3 b) {
		var worldA = inWorld(level, a);
		var worldB = inWorld(level, b);
		// This works in float, so long distances lose precision.
		float x = (float) (worldA.x - worldB.x);
		float y = (float) (worldA.y - worldB.y);
		float z = (float) (worldA.z - worldB.z);
		return Mth.sqrt(x * x + y * y + z * z);
	}

	/** {@code true} if either position lies in a pod. */
	public boolean eitherInPod(Level level, Position a, Position b) {
		return Where.pod(level, a) != null || Where.pod(level, b) != null;
	}

	/**
	 * The reader's eye in the zone frame of the pod at the spot, {@code null} when no pod is
	 * there.
	 */
	public @Nullable Vec3 eyeInPodAt(Entity reader, BlockPos spot) {
		var pod = Where.pod(reader.level(), spot);
		return pod == null ? null : pod.pose().toZone(reader.getEyePosition());
	}

	/**
	 * The world point of a spot in the drawn pod, {@code null} when no drawn pod is there or the
	 * lookup fails.
	 */
	public @Nullable Vector3d drawnSpot(double x, double y, double z) {
		// Any failure gives null, including the cast in Where.shown when the pod there is not a
		// DrawnPod.
		try {
			var pod = Where.shown(x, z);
			return pod == null ? null : pod.drawnPose().toWorld(new Vector3d(x, y, z));
		} catch (Throwable e) {
			return null;
		}
	}
}
