package dev.samp.sampphysics.riders;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;

/**
 * The fluid height the camera reads, as answered by whichever block getter it
 * is handed.
 */
public final class CameraFluidHeight {
    private CameraFluidHeight() {}

    /**
     * @param blocks the block getter the fluid's height is read through
     */
    public static float of(FluidState fluid, BlockGetter blocks, BlockPos pos) {
        // The result depends on the getter passed, so the same fluid state can read differently
        // through different getters.
        return fluid.getHeight(blocks, pos);
    }
}
