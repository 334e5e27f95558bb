package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.grid.PodGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the light engine of the zone that owns a chunk on a server level, or {@code null} when the
 * level's own light engine owns it.
 */
public final class ZoneLightEngines {
    private ZoneLightEngines() {}

    /// The light engine of the zone holding the block, or {@code null} when the world owns it.
    @Nullable
    public static LevelLightEngine ownEngine(BlockAndLightGetter getter, BlockPos pos) {
        // Getters that are not pod containers always get null, meaning the world's own engine.
        return getter instanceof PodContainerExtra holder
                ? ownEngine(holder.sampphysics$zoneContainer(),
                        SectionPos.blockToSectionCoord(pos.getX()),
                        SectionPos.blockToSectionCoord(pos.getZ()))
                : null;
    }

    /// The light engine of the zone holding the chunk, or {@code null} when the world owns it or the level is not a server level.
    @Nullable
    public static LevelLightEngine ownEngine(Level level, int chunkX, int chunkZ) {
        // Any level that is not a server level, such as a client level, gets null.
        return level instanceof ServerLevel
                ? ownEngine(PodGrid.forLevel(level), chunkX, chunkZ)
                : null;
    }

    @Nullable
    private static LevelLightEngine ownEngine(@Nullable PodGrid grid, int chunkX, int chunkZ) {
        // Also null for a grid whose level is not a server level.
        if (grid == null || !(grid.getLevel() instanceof ServerLevel)) {
            return null;
        }
        var zone = grid.homeZone(chunkX, chunkZ);
        // A chunk without a home zone is lit by the world's engine.
        return zone == null ? null : zone.getLightEngine();
    }
}
