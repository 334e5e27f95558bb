package dev.samp.sampphysics.physics.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.KelpPlantBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The collision shapes of block states, reduced to a few flags: whether a state
 * has any body, and whether it fills its whole cell. Each state is read once and
 * kept in a table indexed by the block state's global id.
 */
public final class BlockShapes {

  /**
   * KNOWN is set on every shape that has been read, so a read entry is never 0, and 0 in the table
   * means the state has not been read yet.
   */
  private static final byte KNOWN = 0b001;
  private static final byte BODY = 0b010;
  private static final byte FULL = 0b100;

  /**
   * Made on the first lookup, sized to the block state registry at that moment.
   */
  private static volatile byte[] known;

  private BlockShapes() {
  }

  /** Whether the block's collision shape is a full block. */
  public static boolean fillsCell(final BlockGetter blocks, final BlockState state) {
    return (shapeOf(blocks, state) & FULL) != 0;
  }

  /** Whether this block has any collision shape, and so stops one body passing another. */
  public static boolean hasBody(final BlockGetter blocks, final BlockState state) {
    return (shapeOf(blocks, state) & BODY) != 0;
  }

  /** Whether a block is a liquid, or kelp, which always stands in water. */
  public static boolean isWet(final BlockState state) {
    final Block block = state.getBlock();
    return state.liquid() || block instanceof KelpPlantBlock || block instanceof KelpBlock;
  }

  private static byte shapeOf(final BlockGetter blocks, final BlockState state) {
    // Read once into a local, so the bounds check and the lookup below use the same table.
    byte[] table = BlockShapes.known;
    if (table == null) {
      table = new byte[Block.BLOCK_STATE_REGISTRY.size()];
      BlockShapes.known = table;
    }

    final int id = Block.BLOCK_STATE_REGISTRY.getId(state);
    // A state the registry does not know, or whose id lies past the table, is read again on every
    // call and never stored.
    final boolean listed = id >= 0 && id < table.length;
    if (listed && table[id] != 0) {
      return table[id];
    }

    byte shape = KNOWN;

    // Air has no shape; a moving piston block always counts as a body.
    if (!state.isAir()) {
      // The shape is asked for at BlockPos.ZERO and taken to be the same at every position, which
      // is what lets one entry per state stand for all of them.
      if (state.getBlock() instanceof MovingPistonBlock || !state.getCollisionShape(blocks, BlockPos.ZERO).isEmpty()) {
        shape |= BODY;
      }
      if (state.isCollisionShapeFullBlock(blocks, BlockPos.ZERO)) {
        shape |= FULL;
      }
    }

    if (listed) {
      table[id] = shape;
    }
    return shape;
  }
}
