/*
 * Block shape queries expect an entity's context; this gives them a shared one with fixed answers
 * for no entity, and a per-rider one that keeps the entity's answers except standing above a
 * shape.
 */
package dev.samp.sampphysics.physics.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision contexts for shape queries made without an entity, or on behalf of
 * a rider.
 */
public final class ShapeContexts {

  private ShapeContexts() {
  }

  /**
   * One instance serves every query, since it keeps no state.
   */
  public static final CollisionContext LONE = new CollisionContext() {
    @Override
    public boolean isHoldingItem(final Item held) {
      return false;
    }

    @Override
    public boolean canStandOnFluid(final FluidState above, final FluidState below) {
      return false;
    }

    @Override
    public boolean isAbove(final VoxelShape shape, final BlockPos at, final boolean mayRise) {
      // The caller decides: the context counts as above a shape only when mayRise is true.
      return mayRise;
    }

    @Override
    public boolean isDescending() {
      return false;
    }

    @Override
    public boolean alwaysCollideWithFluid() {
      return false;
    }

    @Override
    public VoxelShape getCollisionShape(final BlockState state, final CollisionGetter blocks, final BlockPos at) {
      // Returns the state's own collision shape at the position, unchanged by any entity.
      return state.getCollisionShape(blocks, at);
    }
  };

  /** A context for a rider's entity that never counts the rider as standing above a shape. */
  public static CollisionContext rider(final Entity rider) {
    return new EntityCollisionContext(rider, false, false) {
      @Override
      public boolean isAbove(final VoxelShape shape, final BlockPos at, final boolean mayRise) {
        // Any shape that asks whether the rider is above it always gets no.
        return false;
      }
    };
  }
}
