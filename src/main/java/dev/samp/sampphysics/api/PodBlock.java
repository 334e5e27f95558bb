package dev.samp.sampphysics.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * Optional overrides a block can give for how it acts as part of a pod. Every default
 * returns null or does nothing.
 */
public interface PodBlock {

    /**
     * The shape of the block for the pod's body, or null for the default.
     */
    @Nullable
    default VoxelShape bodyShape(BlockGetter level, BlockState state) {
        // Returning null, as every default here does, leaves the engine's default in place.
        return null;
    }

    /**
     * The block's centre of mass, or null for the default.
     */
    @Nullable
    default Vector3dc massCentre(BlockGetter level, BlockState state) {
        return null;
    }

    /**
     * The shape riders collide with, or null for the default.
     */
    @Nullable
    default VoxelShape riderShape(Entity rider, BlockState state, BlockGetter level, BlockPos pos) {
        // The rider is passed, so the shape can differ from one entity to another.
        return null;
    }

    /**
     * Called before the block moves from one position and level to another.
     */
    default void beforeMove(ServerLevel from, ServerLevel to, BlockState state, BlockPos fromPos, BlockPos toPos) {
    }

    /**
     * Called after the block has moved.
     */
    default void afterMove(ServerLevel from, ServerLevel to, BlockState state, BlockPos fromPos, BlockPos toPos) {
    }
}
