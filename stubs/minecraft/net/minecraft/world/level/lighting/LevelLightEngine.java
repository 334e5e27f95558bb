// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

// No light is worked out. The two layer engines are private in the game (access widener).
public class LevelLightEngine {
    private static final LayerLightEventListener NO_LIGHT = new LayerLightEventListener() {};

    @Nullable public final Object blockEngine;
    @Nullable public final Object skyEngine;

    public LevelLightEngine(ChunkSource chunks, boolean withBlockLight, boolean withSkyLight) {
        this.blockEngine = withBlockLight ? new Object() : null;
        this.skyEngine = withSkyLight ? new Object() : null;
    }

    public int runLightUpdates() {
        return 0;
    }

    public boolean hasLightWork() {
        return false;
    }

    public void retainData(ChunkPos pos, boolean retain) {
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    public void propagateLightSources(ChunkPos pos) {
    }

    public int getMinLightSection() {
        // Fixed 0 here; the game derives both bounds from the level height.
        return 0;
    }

    public int getMaxLightSection() {
        return 0;
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
    }

    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        // Every layer gets one listener with no data, whatever layer is asked.
        return NO_LIGHT;
    }
}
