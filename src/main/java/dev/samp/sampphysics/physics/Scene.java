package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.joints.JointPlan;
import dev.samp.sampphysics.pod.LivePod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * The pods of one level and their physics.
 */
public interface Scene {

	/**
	 * Put a pod into the scene.
	 *
	 * @param start
	 * 		Its starting pose.
	 */
	void addPod(LivePod pod, Pose start);

	/**
	 * Take everything down.
	 */
	void close();

	/**
	 * The end of a tick.
	 */
	void finishTick();

	/**
	 * Join two bodies, either of which may be null.
	 */
	@Nullable
	SlideLink join(@Nullable PhysicsBody from, @Nullable PhysicsBody to, JointPlan between);

	/**
	 * The handle on one pod's body.
	 */
	Motion motionOf(PhysicsBody pod);

	/**
	 * A new slot.
	 */
	int newSlot();

	/**
	 * Open the scene.
	 *
	 * @param gravity
	 * 		What pulls.
	 * @param drag
	 * 		The drag.
	 * @param tuning
	 * 		Solver settings.
	 */
	void open(Vector3dc gravity, double drag, SolverTuning tuning);

	/**
	 * Read where a pod's body is.
	 *
	 * @param pod
	 * 		Who.
	 * @param position
	 * 		Written.
	 */
	Pose readPose(LivePod pod, Pose position);

	/**
	 * Take a pod out of the scene.
	 */
	void removePod(LivePod pod);

	/**
	 * The start of a tick.
	 */
	void startTick();

	/**
	 * Advance the scene.
	 */
	void step(double dt);

	/** The scene's view of the world's blocks. */
	Terrain terrain();

	/**
	 * A pod's weight changed.
	 */
	void weightChanged(LivePod pod);

}
