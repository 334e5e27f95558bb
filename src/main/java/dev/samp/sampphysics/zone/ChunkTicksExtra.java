package dev.samp.sampphysics.zone;

import net.minecraft.world.ticks.LevelChunkTicks;

/** Lets a chunk's scheduled block/fluid ticks take over ticks from another chunk's ticks. */
public interface ChunkTicksExtra<T> {

    /**
     * Moves scheduled ticks from otherTicks into this instance.
     */
    void sampphysics$takeTicksFrom(LevelChunkTicks<T> otherTicks);

}
