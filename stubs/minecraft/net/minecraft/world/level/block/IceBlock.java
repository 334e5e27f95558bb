// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class IceBlock extends Block {
    public static BlockState meltsInto() {
        return Blocks.WATER.defaultBlockState();
    }
}
