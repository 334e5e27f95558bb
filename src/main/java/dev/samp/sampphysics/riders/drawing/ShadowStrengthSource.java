package dev.samp.sampphysics.riders.drawing;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Gives the strength of the shadow for an entity's render state. */
public interface ShadowStrengthSource {
	/**
	 * Called with the render state of the entity whose shadow is drawn.
	 */
	float sampphysics$shadowStrength(EntityRenderState state);
}
