/*
 * Adds two pod-related values to every entity render state, a rotation and a list of shadow
 * vertices, with a getter and a setter for each, so the render-state interface can store and read
 * them per frame.
 */
package dev.samp.sampphysics.hooks.drawing;

import dev.samp.sampphysics.riders.drawing.EntityRenderStateExtension;
import dev.samp.sampphysics.riders.drawing.ShadowVertex;

import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the pod turn and the pod shadow vertices on each entity render state.
 */
@Mixin(EntityRenderState.class)
public abstract class RenderStateExtras implements EntityRenderStateExtension {
    /**
     * Null means no pod turn is set; readers must handle null.
     */
    @Unique @Nullable private Quaternionf sampphysics$podTurn;
    /**
     * Starts as an empty immutable list, so the getter does not return null unless a caller has
     * stored null.
     */
    @Unique private List<ShadowVertex> sampphysics$podShadow = List.of();

    @Override
    @Nullable
    public Quaternionf sampphysics$podTurn() {
        return sampphysics$podTurn;
    }

    @Override
    public void sampphysics$setPodTurn(@Nullable Quaternionf turn) {
        sampphysics$podTurn = turn;
    }

    @Override
    public List<ShadowVertex> sampphysics$podShadow() {
        return sampphysics$podShadow;
    }

    @Override
    public void sampphysics$setPodShadow(List<ShadowVertex> shadow) {
        // Stores the given list reference as it is; later changes to that list show through.
        sampphysics$podShadow = shadow;
    }
}
