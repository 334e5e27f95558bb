// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class Lightmap {
    /**
     * Always 0 here, whatever the dimension or level; the game's brightness depends on both.
     */
    public static float getBrightness(DimensionType type, int level) {
        return 0f;
    }
}
