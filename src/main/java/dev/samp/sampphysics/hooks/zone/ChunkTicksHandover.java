/*
 * Implements ChunkTicksExtra on LevelChunkTicks: one container adopts another's pending-tick list
 * and registers each adopted tick in its own per-position set.
 */
package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.zone.ChunkTicksExtra;

import java.util.List;
import java.util.Set;

import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets one chunk's tick container take over the pending ticks of another. */
@Mixin(LevelChunkTicks.class)
public abstract class ChunkTicksHandover<T> implements ChunkTicksExtra<T> {
    @Shadow
    @Nullable
    private List<SavedTick<T>> pendingTicks;

    @Shadow
    @Final
    private Set<ScheduledTick<?>> ticksPerPosition;

    @Override
    public void sampphysics$takeTicksFrom(LevelChunkTicks<T> source) {
        // The source's list itself is taken, not copied, so both containers then refer to the same
        // list.
        List<SavedTick<T>> taken = ((ChunkTicksHandover<T>) (Object) source).pendingTicks;
        pendingTicks = taken;
        // A null source list leaves this container with null pending ticks and nothing to
        // register.
        if (taken == null) {
            return;
        }
        for (SavedTick<T> tick : taken) {
            // Each adopted tick is added to ticksPerPosition as a probe of its type and position.
            ticksPerPosition.add(ScheduledTick.probe(tick.type(), tick.pos()));
        }
    }
}
