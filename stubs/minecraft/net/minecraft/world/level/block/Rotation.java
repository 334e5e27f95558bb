// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    /**
     * Only NONE here; the game also has three turning rotations.
     */
    NONE;

    public Direction rotate(Direction direction) {
        return direction;
    }
}
