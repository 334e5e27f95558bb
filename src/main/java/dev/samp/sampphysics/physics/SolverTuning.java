package dev.samp.sampphysics.physics;

import dev.samp.sampphysics.ServerOptions;

/**
 * Solver settings.
 *
 * @param passes
 * 		Solver passes.
 * @param innerPasses
 * 		Inner passes.
 * @param settlePasses
 * 		Settling passes.
 * @param contactHertz
 * 		The contacts' spring frequency.
 * @param contactDamping
 * 		The contacts' spring damping.
 * @param stepsPerTick
 * 		Sub-steps a tick runs.
 */
public record SolverTuning(int passes, int innerPasses, int settlePasses, double contactHertz, double contactDamping,
		int stepsPerTick) {

	public static SolverTuning fromSettings() {
		// Only the sub-step count comes from server options. Passes 18, 2 and 2, contact hertz 40
		// and damping 5 are fixed here.
		return new SolverTuning(18, 2, 2, 40, 5, ServerOptions.PHYSICS_SUBSTEPS.asWholeNumber());
	}

}
