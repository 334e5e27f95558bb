// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    default boolean isHoldingItem(Item item) {
        // Always false here; the game's entity context checks the held item.
        return false;
    }

    default boolean canStandOnFluid(FluidState above, FluidState fluid) {
        return false;
    }

    default boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        return defaultValue;
    }

    default boolean isDescending() {
        return false;
    }

    default boolean alwaysCollideWithFluid() {
        return false;
    }

    default VoxelShape getCollisionShape(BlockState state, CollisionGetter level, BlockPos pos) {
        return state.getCollisionShape(level, pos, this);
    }
}
