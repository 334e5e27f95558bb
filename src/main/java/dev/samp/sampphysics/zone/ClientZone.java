/*
 * Client-side zone that, on top of the base zone behaviour, records the acting block entities of
 * each attached chunk and unloads detached chunks from the client level.
 */
package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.ActingBlockEntity;
import dev.samp.sampphysics.pod.DrawnPod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/// Client-side zone: tracks acting block entities of attached chunks and unloads detached chunks
/// from the client level.
public class ClientZone extends Zone {
    public ClientZone(PodGrid grid, int alignedX, int alignedZ, int sizeShift, DrawnPod owningPod) {
        super(grid, alignedX, alignedZ, sizeShift, owningPod);
    }

    @Override
    public void attachChunk(ChunkPos chunkPos, HiddenChunkHolder holderToAdd, boolean lightUp) {
        // The base attach runs first. Afterwards each ActingBlockEntity in the holder's chunk is
        // stored in actors under its block position, replacing any entry already at that position.
        super.attachChunk(chunkPos, holderToAdd, lightUp);
        for (BlockEntity entity : holderToAdd.getChunk().getBlockEntities().values()) {
            if (entity instanceof ActingBlockEntity a) {
                actors.put(entity.getBlockPos(), a);
            }
        }
    }

    @Override
    public LevelLightEngine getLightEngine() {
        // Uses the light engine of the pod's client level.
        return owningPod().getLevel().getLightEngine();
    }

    @Override
    public DrawnPod owningPod() {
        return (DrawnPod) super.owningPod();
    }

    /**
     * Unloading requires the leaving chunk's level to be a ClientLevel; the cast throws otherwise.
     */
    @Override
    protected void detachChunk(LevelChunk leaving) {
        ((ClientLevel)leaving.getLevel()).unload(leaving);
    }
}
