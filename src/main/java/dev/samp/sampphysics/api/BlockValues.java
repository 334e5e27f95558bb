package dev.samp.sampphysics.api;

import dev.samp.sampphysics.physics.blocks.BlockData;
import dev.samp.sampphysics.physics.blocks.BlockTable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The physics values the engine holds for one block state.
 */
public record BlockValues(
    double weight,
    /** null when it has none */
    @Nullable Vec3 spinWeight,
    double fill,
    double bounce,
    double grip,
    boolean shatters,
    /** null when nothing is set */
    @Nullable Identifier floatsAs,
    double floatShare) {

  /** How many kinds of values a block carries. */
  public static int kinds() {
    // The number of kinds the block data holds, not a count of this record's fields.
    return BlockData.valueKinds();
  }

  /** The values for this block state. */
  public static BlockValues of(BlockState state) {
    return BlockTable.of(state);
  }

  /** Its weight in kg at this position. */
  public static double kilograms(BlockGetter blocks, BlockPos pos, BlockState state) {
    // Takes the position and blocks as well as the state, unlike of(state).
    return BlockTable.weightAt(blocks, pos, state);
  }
}
