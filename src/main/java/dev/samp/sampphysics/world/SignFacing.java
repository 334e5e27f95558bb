package dev.samp.sampphysics.world;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.pod.Pod;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Whether the front of a sign in a pod faces a viewer, with the sign's facing turned by the pod's
 * pose.
 */
@UtilityClass
public class SignFacing {
	/**
	 * The sign's hitbox middle is carried into the world frame; the viewer's position is used as
	 * it stands.
	 */
	public boolean frontTowards(SignBlockEntity sign, SignBlock block, Pod pod, Player viewer) {
		var state = sign.getBlockState();
		var pos = sign.getBlockPos();
		var signCenter = block.getSignHitboxCenterPosition(state);
		var middle = new Vector3d(pos.getX() + signCenter.x, pos.getY() + signCenter.y, pos.getZ() + signCenter.z);
		Seen.inWorld(sign.getLevel(), middle, middle);

		return frontTowards(middle, block.getYRotationDegrees(state), pod.pose(), Vectors.fromMinecraft(viewer.position()));
	}

	/**
	 * {@link #frontTowards(SignBlockEntity, SignBlock, Pod, Player)} from a world-frame sign
	 * middle, the sign's yaw in degrees and the pose that turns its facing.
	 */
	public boolean frontTowards(Vector3dc sign, float yRot, Pose pose, Vector3dc viewer) {
		// Yaw 0 faces +z. The result is (-sin yRot, 0, cos yRot), so 90 degrees faces -x.
		var rotation = new Vector3d(0, 0, 1).rotateY(Math.toRadians(-yRot));
		var front = pose.directionToWorld(rotation);

		var toViewer = new Vector3d(viewer).sub(sign).normalize();
		// A viewer exactly in the sign's plane does not count. A viewer at the middle normalizes
		// to NaN, which also gives false.
		return front.dot(toViewer) > 0;
	}
}
