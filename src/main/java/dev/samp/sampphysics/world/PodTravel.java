package dev.samp.sampphysics.world;

import lombok.experimental.UtilityClass;

import net.minecraft.core.Direction;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Spots for sleeping and portal travel that take pods into account: level-local coordinates inside
 * a pod are turned into the world spot the pod is seen at.
 */
@UtilityClass
public class PodTravel {
	/** The world spot of a bed given at level-local coordinates. */
	@Contract("_, _, _, _ -> new")
	public Vector3d bedSpot(LivingEntity sleeper, double x, double y, double z) {
		var bed = new Vector3d(x, y, z);
		// The vector is both source and destination, so the bed is converted in place; outside
		// every pod it comes back unchanged.
		Seen.inWorld(sleeper.level(), bed, bed);
		return bed;
	}

	/**
	 * The world spot a sleeper gets up at: their middle is carried into the world frame, then
	 * lowered by half their height again.
	 * @return {@code null} if the spot is not in a pod
	 */
	public @Nullable Vector3d getUpSpot(LivingEntity sleeper, double x, double y, double z) {
		var level = sleeper.level();
		// Checked first so that null means "not in a pod" rather than a spot handed back
		// unchanged.
		if (Where.pod(level, x, z) == null) return null;

		// The pod turns the sleeper about their middle rather than their feet. For a height of
		// 1.8, the point is raised by 0.9, converted, then lowered 0.9 along world Y.
		var halfHeight = sleeper.getBoundingBox().getYsize() / 2;
		var middle = new Vector3d(x, y + halfHeight, z);
		Seen.inWorld(level, middle, middle);
		return middle.sub(0, halfHeight, 0);
	}

	/**
	 * The traveller's position relative to a portal inside a pod, read in the pod's zone frame.
	 * @return {@code null} if the portal is not in a pod
	 */
	public @Nullable Vec3 relativePortalSpot(Entity traveller, Direction.Axis axis, BlockUtil.FoundRectangle entrance) {
		var level = traveller.level();
		// The pod is found from the entrance's corner, not from where the traveller stands.
		var pod = Where.pod(level, entrance.minCorner);
		if (pod == null) return null;

		// The entrance is in zone coordinates, so the traveller's position is brought into the
		// same frame before measuring.
		var zonePos = pod.pose().toZone(traveller.position());
		return PortalShape.getRelativePosition(entrance, axis, zonePos, traveller.getDimensions(traveller.getPose()));
	}
}
