package dev.samp.sampphysics.physics;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The handle Scene.motionOf gives on one pod's body.
 */
public interface Motion {

	/**
	 * Add to the body's velocity and spin.
	 *
	 * @param atCentre
	 * 		Velocity to add.
	 * @param inBodyAxes
	 * 		Spin to add.
	 */
	void addVelocity(Vector3dc atCentre, Vector3dc inBodyAxes);

	/**
	 * Apply an impulse to the body at a point.
	 *
	 * @param zonePoint
	 * 		Where the impulse acts.
	 * @param impulse
	 * 		The impulse.
	 */
	void impulseAt(Vector3dc zonePoint, Vector3dc impulse);

	/**
	 * {@link #impulseAt(Vector3dc, Vector3dc)} with Minecraft vectors.
	 *
	 * @param zonePoint
	 * 		Where the impulse acts.
	 * @param impulse
	 * 		The impulse.
	 */
	default void impulseAt(Vec3 zonePoint, Vec3 impulse) {
		// The Minecraft vectors are copied into new JOML vectors on each call. The arguments are
		// not kept.
		impulseAt(new Vector3d(zonePoint.x, zonePoint.y, zonePoint.z), new Vector3d(impulse.x, impulse.y, impulse.z));
	}

	/**
	 * Put the body at a position and rotation.
	 *
	 * @param toward
	 * 		The new position.
	 * @param attitude
	 * 		The new rotation.
	 */
	void moveTo(Vector3dc toward, Quaterniondc attitude);

	/**
	 * Push the body.
	 *
	 * @param push
	 * 		The first vector of the push.
	 * @param twist
	 * 		The second vector of the push.
	 * @param awake
	 * 		Whether the push wakes the body.
	 */
	void push(Vector3dc push, Vector3dc twist, boolean awake);

	/**
	 * Write the body's spin into {@code out}.
	 *
	 * @param out
	 * 		Written; returned.
	 */
	Vector3d spin(Vector3d out);

	/**
	 * Bring the body to rest by taking away its velocity and spin.
	 */
	default void stop() {
		// Velocity and spin are read into fresh vectors, negated, and added back in one call. That
		// cancels whatever was read at that moment.
		addVelocity(velocity(new Vector3d()).negate(), spin(new Vector3d()).negate());
	}

	/**
	 * Write the body's velocity into {@code out}.
	 *
	 * @param out
	 * 		Written; returned.
	 */
	Vector3d velocity(Vector3d out);

	/**
	 * Wake the body.
	 */
	void wake();

}
