/*
 * Forwards a block state's emissive-rendering query for a given level and position, returning the
 * state's answer unchanged.
 */
package dev.samp.sampphysics.world.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

// Keeps the emissive block-state query in one place.
public final class ParticleLightCompat {
    /**
     * No instances are made; the class only offers a static method.
     */
    private ParticleLightCompat() {}

    public static boolean emissive(BlockState state, BlockGetter level, BlockPos pos) {
        return state.emissiveRendering(level, pos);
    }
}
