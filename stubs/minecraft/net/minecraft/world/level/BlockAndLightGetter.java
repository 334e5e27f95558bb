// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndLightGetter extends BlockGetter {
    default LevelLightEngine getLightEngine() {
        return null;
    }

    /**
     * Always 0 here; the game reads the light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return 0;
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return 0;
    }
}
