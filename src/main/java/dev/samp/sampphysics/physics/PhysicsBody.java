package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.pod.weight.Mass;

/**
 * A pod as the scene sees it. It has a slot, or NO_SLOT (-1) when it has no body.
 */
public interface PhysicsBody {

	/**
	 * {@link #bodySlot} of a pod that has no body.
	 */
	int NO_SLOT = -1;

	/**
	 * The slot its body stands at in the scene, or {@link #NO_SLOT}.
	 */
	int bodySlot();

	/**
	 * Whether its body is gone.
	 */
	boolean isGone();

	/**
	 * Its weights.
	 */
	Mass weights();

}
