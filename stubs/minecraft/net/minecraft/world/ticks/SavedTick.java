// Stand-in for the game: only what this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record SavedTick<T>(T type, BlockPos pos) {
}
