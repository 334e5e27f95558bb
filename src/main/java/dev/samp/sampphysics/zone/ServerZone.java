/*
 * Makes a zone's chunks part of the server level on the server side. attachChunk registers each
 * holder in the level's chunk map under its absolute position, runs the base-class slot and bounds
 * bookkeeping, then moves the chunk through loading, lighting and entity-ticking status before
 * sending it to players watching that position. detachChunk undoes the chunk-map entry, unloads
 * the chunk and drops its light data. Light work held in ZoneLight is completed by finish(), which
 * runs from attachChunk, tick and finishLight.
 */
package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.PhysicsTags;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.riders.PodEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerZone extends Zone {
    private final ZoneLight light;

    public ServerZone(PodGrid container, int zoneX, int zoneZ, int sizeShift, LivePod owner) {
        super(container, zoneX, zoneZ, sizeShift, owner);
        light = new ZoneLight(owner.getLevel());
    }

    @Override
    public void attachChunk(ChunkPos slot, HiddenChunkHolder holder, boolean lightUp) {
        ServerLevel level = owningPod().getLevel();
        ChunkPos at = absoluteChunk(slot);
        LevelChunk added = holder.getChunk();
        ChunkMap map = level.getChunkSource().chunkMap;
        // The key is the packed absolute chunk position, not the slot, so the chunk map finds the
        // holder at the chunk's place in the level; modified is set alongside the put.
        map.updatingChunkMap.put(at.pack(), holder);
        map.modified = true;
        // The base call fills the slot, scans the chunk's bounds and may call owner.zoneResized
        // through refreshBounds.
        super.attachChunk(slot, holder, lightUp);
        // The chunk is marked as not lit before any light work, which only starts when lightUp is
        // true; createEmptyChunk always passes true.
        added.setLightCorrect(false);
        if (lightUp) {
            light.start(added);
        }
        // The status is read from the holder through a supplier, so it follows later changes to
        // the holder.
        added.setFullStatus(holder::getFullStatus);
        added.runPostLoad();
        added.setLoaded(true);
        added.registerAllBlockEntitiesAfterLevelLoad();
        added.registerTickContainerInLevel(level);
        // Both the entity manager and the chunk map are moved straight to ENTITY_TICKING, with no
        // intermediate statuses.
        level.entityManager.updateChunkStatus(added.getPos(), FullChunkStatus.ENTITY_TICKING);
        map.onFullChunkStatusChange(at, FullChunkStatus.ENTITY_TICKING);
        // Light is finished before showToWatchers, which reads light.engine() while building each
        // player's packets.
        light.finish();
        showToWatchers(level, at, added);
    }

    public void breakAllBlocks() {
        BlockBounds box = getBoundingBox();
        // The NONE sentinel means no blocks are tracked, so there is nothing to break.
        if (box == BlockBounds.NONE) {
            return;
        }
        ServerLevel level = owningPod().getLevel();
        for (int x = box.minX; x <= box.maxX; x++) {
            for (int y = box.minY; y <= box.maxY; y++) {
                for (int z = box.minZ; z <= box.maxZ; z++) {
                    // Positions come from the world-space used box and bounds are inclusive; every
                    // position inside it is destroyed with drops, air included.
                    level.destroyBlock(new BlockPos(x, y, z), true);
                }
            }
        }
    }

    public void ejectAllEntities() {
        LivePod owner = owningPod();
        ServerLevel level = owner.getLevel();
        // Each chunk's entity list is copied with toList before the loop, because section.remove
        // runs inside the loop.
        for (HiddenChunkHolder holder : heldChunks()) {
            for (EntitySection<Entity> section :
                    level.entityManager.sectionStorage.getExistingSectionsInChunk(
                            holder.getPos().pack()).toList()) {
                for (Entity inside : section.getEntities().toList()) {
                    // Entity types tagged BREAK_WITH_POD are killed; all others are moved out of
                    // the pod, told they changed dimension and re-added to the level.
                    if (inside.getType().builtInRegistryHolder().is(PhysicsTags.BREAK_WITH_POD)) {
                        inside.remove(Entity.RemovalReason.KILLED);
                    } else {
                        PodEntities.moveOutOf(owner, inside);
                        inside.levelCallback.onRemove(Entity.RemovalReason.CHANGED_DIMENSION);
                        level.addDuringTeleport(inside);
                    }
                    // Both branches take the entity out of the zone's section.
                    section.remove(inside);
                }
            }
        }
    }

    public void finishLight() {
        light.finish();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return light.engine();
    }

    @Override
    public LivePod owningPod() {
        return (LivePod) super.owningPod();
    }

    @Override
    public void tick() {
        // Each tick completes whatever light work is pending.
        light.finish();
    }

    public void useBiome(ResourceKey<Biome> key) {
        // Only chunks made later by createEmptyChunk get the new biome; chunks already in the zone
        // keep theirs.
        biomeKey = key;
    }

    @Override
    protected void detachChunk(LevelChunk gone) {
        ChunkPos at = gone.getPos();
        ServerLevel level = owningPod().getLevel();
        // The chunk-map entry is only removed when the chunk source is a ServerChunkCache.
        if (level.getChunkSource() instanceof ServerChunkCache cache) {
            cache.chunkMap.updatingChunkMap.remove(at.pack());
            cache.chunkMap.modified = true;
        }
        gone.setLoaded(false);
        level.unload(gone);
        light.forget(level, at);
        // The entity manager marks the position INACCESSIBLE, the opposite of the ENTITY_TICKING
        // set in attachChunk.
        level.entityManager.updateChunkStatus(at, FullChunkStatus.INACCESSIBLE);
    }

    ZoneLight light() {
        return light;
    }

    void showToWatchers(ServerLevel level, ChunkPos at, LevelChunk shown) {
        // Watchers are looked up by absolute chunk position; the chunk and its points of interest
        // are sent once per watcher.
        for (ServerPlayer watcher : container.watchersOf(at)) {
            ZoneChunkSender.sendZoneChunk(
                    watcher, watcher.connection::send,
                    light.engine(), shown);
            ZoneChunkSender.sendZonePoi(level, shown);
        }
    }
}
