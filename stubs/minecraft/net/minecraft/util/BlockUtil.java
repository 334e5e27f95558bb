// Stand-in for the game: only what this mod calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;

public class BlockUtil {
    public static class FoundRectangle {
        public final BlockPos minCorner;

        public FoundRectangle(BlockPos minCorner) {
            this.minCorner = minCorner;
        }
    }
}
