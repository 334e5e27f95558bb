/*
 * Hooks an entity provides to Rider: its attached Rider, vanilla-style collision and bump checks,
 * quiet or position-only placement, and a block-touch callback.
 */
package dev.samp.sampphysics.riders;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Retrofitted to entities */
public interface RiderHolder {
    Rider sampphysics$rider();

    Vec3 sampphysics$collideAsVanilla(Vec3 copy);
    boolean sampphysics$isMinorBump(Vec3 allowed);

    void sampphysics$placeQuietly(Vec3 at);

    void sampphysics$setPositionOnly(Vec3 at);

    void sampphysics$touchedBlock(BlockState state);
}
