package dev.samp.sampphysics.riders.drawing;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Where;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Light for a world spot, taking into account the pods that overlap it: each pod's light is sampled
 * at the point inside the pod's zone that the world spot maps to.
 */
public final class PodLight {
	/**
	 * Static helpers only; never instantiated.
	 */
	private PodLight() {}

	/** The brightest block light among the given one and that of every pod near the cell, sampled
	 *  inside each pod where the probe lands. */
	public static int block(Level level, int vanilla, BlockPos cell, Vector3dc world) {
		// Pods can only raise block light above the world's own value, never lower it.
		int light = vanilla;
		Vector3d zone = new Vector3d();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		// The search box is grown by 2 around the cell, so a pod can light a spot just outside its
		// bounds.
		for (Pod pod : Where.overlapping(level, new Bounds(cell).grow(2))) {
			((DrawnPod) pod).drawnPose().toZone(world, zone);
			// Setting the mutable position from doubles floors each coordinate to the block that
			// holds the zone point.
			light = Math.max(light, pod.getLevel().getBrightness(LightLayer.BLOCK, at.set(zone.x, zone.y, zone.z)));
		}
		return light;
	}

	/** The given sky light, lowered by every overlapping pod that has a block at or below the probe
	 *  spot in its zone, to that pod's dimmed sky light there. */
	public static int sky(Level level, int vanilla, BlockPos cell, Vector3dc world) {
		// Pods can only lower sky light here, never raise it.
		int light = vanilla;
		Vector3d zone = new Vector3d();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos up = new BlockPos.MutableBlockPos();
		// Unlike block light, the box is not grown, so only pods over the cell itself can shade
		// it.
		for (Pod pod : Where.overlapping(level, new Bounds(cell))) {
			DrawnPod drawn = (DrawnPod) pod;
			drawn.drawnPose().toZone(world, zone);
			at.set(zone.x, zone.y, zone.z);
			// A pod with nothing at or below the probe column leaves the sky light alone.
			if (hasBlockUnder(pod, at, up))
				light = Math.min(light, drawn.shade().dim(pod.getLevel().getBrightness(LightLayer.SKY, at)));
		}
		return light;
	}

	/** Whether any non-air block sits in the column from one above {@code at} down to the bottom of the pod's zone. */
	private static boolean hasBlockUnder(Pod pod, BlockPos at, BlockPos.MutableBlockPos up) {
		Level zoneLevel = pod.getLevel();
		int floor = pod.zone().getBoundingBox().minY;
		// Scans from one above the probe down to minY inclusive; a probe already below the zone
		// floor finds nothing.
		for (up.setWithOffset(at, Direction.UP); up.getY() >= floor; up.move(Direction.DOWN))
			if (!zoneLevel.getBlockState(up).isAir())
				return true;
		return false;
	}
}
