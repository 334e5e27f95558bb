// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    public BlockPos getTarget() {
        return null;
    }
}
