package dev.samp.sampphysics.zone;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The block and sky light of one zone.
 */
final class ZoneLight {
    private final LevelLightEngine engine;

    ZoneLight(ServerLevel level) {
        var shared = level.getLightEngine();
        // Only the layers that the level's own light engine has get built
        this.engine = new LevelLightEngine(level.getChunkSource(),
                shared.blockEngine != null, shared.skyEngine != null);
    }

    /// The zone's light engine.
    LevelLightEngine engine() {
        return engine;
    }

    /// Runs light updates until the engine has no light work left.
    void finish() {
        boolean busy = true;
        while (busy) {
            // One pass can leave work queued, so passes repeat until hasLightWork is false.
            engine.runLightUpdates();
            busy = engine.hasLightWork();
        }
    }

    /// Drops the light of a chunk: stops keeping and lighting it, clears its block and sky data and marks its sections empty.
    void forget(ServerLevel level, ChunkPos at) {
        // Retention and lighting are switched off before the data is cleared.
        engine.retainData(at, false);
        engine.setLightEnabled(at, false);
        // The light range goes one section beyond each end of the level's sections, so this loop
        // covers more section y values than the status loop below.
        for (int sectionY = engine.getMinLightSection(); sectionY < engine.getMaxLightSection(); sectionY++) {
            var section = SectionPos.of(at, sectionY);
            // Null data clears the layer for that section.
            engine.queueSectionData(LightLayer.BLOCK, section, null);
            engine.queueSectionData(LightLayer.SKY, section, null);
        }
        for (int sectionY = level.getMinSectionY(); sectionY < level.getMaxSectionY(); sectionY++) {
            // True marks each section as empty.
            engine.updateSectionStatus(SectionPos.of(at, sectionY), true);
        }
    }

    /// Queues the light a section was saved with. Answers whether the chunk's light data is kept now.
    boolean restore(ServerLevel level, ChunkPos at, SectionPos where, CompoundTag saved, boolean keptAlready) {
        boolean block = engine.blockEngine != null && saved.contains("BlockLight");
        // Saved sky light is ignored in dimensions without sky light.
        boolean sky = engine.skyEngine != null && level.dimensionType().hasSkyLight()
                && saved.contains("SkyLight");
        if (!block && !sky) {
            // When neither layer is queued, retention is left as it was.
            return keptAlready;
        }
        if (!keptAlready) {
            // Retention is switched on once per chunk, before the first data is queued; callers
            // pass the returned value back in.
            engine.retainData(at, true);
        }
        if (block) {
            engine.queueSectionData(LightLayer.BLOCK, where,
                    new DataLayer(saved.getByteArray("BlockLight").orElseThrow()));
        }
        if (sky) {
            engine.queueSectionData(LightLayer.SKY, where,
                    new DataLayer(saved.getByteArray("SkyLight").orElseThrow()));
        }
        return true;
    }

    /// Writes the block and sky light of a section onto the tag, leaving out empty layers.
    void save(SectionPos where, CompoundTag into) {
        // Either layer may be null for a section with no light data.
        put(into, "BlockLight", engine.getLayerListener(LightLayer.BLOCK).getDataLayerData(where));
        put(into, "SkyLight", engine.getLayerListener(LightLayer.SKY).getDataLayerData(where));
    }

    /// Sets up the light of a newly loaded chunk, propagating its light sources when its light is not correct yet.
    void start(LevelChunk chunk) {
        // Light sources are set up before the sections' status and the light are worked out.
        chunk.initializeLightSources();
        ChunkPos at = chunk.getPos();
        Level level = chunk.getLevel();
        var sections = chunk.getSections();
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            // Only sections holding something other than air are marked as not empty.
            if (!sections[index].hasOnlyAir()) {
                engine.updateSectionStatus(SectionPos.of(at, level.getSectionYFromSectionIndex(index)), false);
            }
        }
        boolean lit = chunk.isLightCorrect();
        // Light is enabled at once only for a chunk whose light is already correct; otherwise it
        // is propagated below and the chunk marked correct.
        engine.setLightEnabled(at, lit);
        // Ends any retention that restore switched on for this chunk.
        engine.retainData(at, false);
        if (!lit) {
            engine.propagateLightSources(at);
            chunk.setLightCorrect(true);
        }
    }

    private static void put(CompoundTag into, String key, DataLayer layer) {
        // A null or empty layer leaves the key out, and restore then queues nothing for that
        // layer.
        if (layer != null && !layer.isEmpty()) {
            into.putByteArray(key, layer.getData());
        }
    }
}
