// Stand-in for the game: only what this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos) {
    /**
     * The game's probe also sets a zero trigger tick, normal priority and zero sub-tick order.
     */
    public static <T> ScheduledTick<T> probe(T type, BlockPos pos) { return new ScheduledTick<>(type, pos); }
}
