// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class TntBlock extends Block {
    /**
     * Primes nothing and returns false here, unlike the game.
     */
    public static boolean prime(Level level, BlockPos pos) {
        return false;
    }
}
