// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

// Only misses are made here, so getType() stays MISS.
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    private BlockHitResult(Vec3 location, BlockPos blockPos) {
        super(location);
        this.blockPos = blockPos;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        // The direction is dropped here; the game keeps it for getDirection.
        return new BlockHitResult(location, blockPos);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
