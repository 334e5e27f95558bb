package dev.samp.sampphysics.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a block does in answer to a hit.
 */
@FunctionalInterface
public interface HitReaction {

  /** Reacts to the hit on the block at this position and returns whether it did. */
  boolean react(ServerLevel level, BlockPos at, BlockState shown, Hit hit);
}
