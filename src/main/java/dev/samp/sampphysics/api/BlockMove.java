package dev.samp.sampphysics.api;

import dev.samp.sampphysics.pod.build.QuarterTurn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The move of a group of blocks: where each position goes and how block states turn.
 *
 * Its rotation is in steps of a quarter turn.
 */
public interface BlockMove {

  /**
   * The three apply overloads map positions, points and states under one move.
   */
  BlockPos apply(BlockPos from);

  Vec3 apply(Vec3 from);

  BlockState apply(BlockState state);

  // how the blocks turned, as the vanilla type
  Rotation rotation();

  // how far they turned, counted in quarter turns
  int quarterTurns();

  // the level the blocks go to
  ServerLevel level();

  // only a shift, no turn
  static BlockMove shift(BlockPos from, BlockPos to) {
    // A pure shift: zero quarter turns and Rotation.NONE, with only the offset from one position
    // to the other.
    return new QuarterTurn(from, to, 0, Rotation.NONE, null);
  }
}
