// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.border.WorldBorder;

public interface CollisionGetter extends BlockGetter {
    /**
     * Null here; the game always has a world border.
     */
    default WorldBorder getWorldBorder() {
        return null;
    }
}
