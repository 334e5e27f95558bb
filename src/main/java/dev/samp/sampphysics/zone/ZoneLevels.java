package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.kit.Diag;
import dev.samp.sampphysics.world.WorldBorderExtra;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * What a level does with its pod grid: opening, closing, saving and ticking it, its border, and
 * which of its chunks belong to the grid.
 */
public final class ZoneLevels {
    private ZoneLevels() {}

    /// Tells a border which level it belongs to.
    public static WorldBorder borderOf(Level level, WorldBorder border) {
        ((WorldBorderExtra) border).sampphysics$setBorderLevel(level);
        // The border is returned itself, so the call can stand in place of the border expression.
        return border;
    }

    /// Closes the level's pod grid, if it has one.
    public static void close(ServerLevel level) {
        var grid = PodGrid.forLevel(level);
        if (grid != null) {
            grid.close();
        }
    }

    /// Whether the packed chunk is the home of a zone in this level.
    public static boolean holdsZone(ServerLevel level, long packed) {
        // The level must have a pod grid; there is no null check here.
        return PodGrid.forLevel(level).homeZone(ChunkPos.getX(packed), ChunkPos.getZ(packed)) != null;
    }

    /// Whether the chunk is the home of a zone in this level.
    public static boolean holdsZone(ServerLevel level, ChunkPos chunk) {
        return PodGrid.forLevel(level).homeZone(chunk) != null;
    }

    /// Whether the chunk lies inside the level's pod grid.
    public static boolean inGrid(ServerLevel level, LevelChunk chunk) {
        var grid = PodGrid.forLevel(level);
        return grid != null && grid.withinGrid(chunk.getPos());
    }

    /// Initializes the level's pod grid, if it has one.
    public static void open(ServerLevel level) {
        var grid = PodGrid.forLevel(level);
        if (grid != null) {
            grid.initialize();
        }
    }

    /**
     * Saves every pod of the level's grid, reporting progress when a listener is given.
     *
     * <p>A failure is logged rather than passed on.
     */
    public static void save(ServerLevel level, @Nullable ProgressListener progress) {
        if (progress != null) {
            // Progress is started even for a level without a pod grid.
            progress.progressStartNoAbort(Component.translatable("menu.savingPods"));
        }
        var grid = PodGrid.forLevel(level);
        if (grid == null) {
            return;
        }
        try {
            // Any Throwable is caught, so a failed pod save never stops the rest of the level from
            // saving.
            grid.getParking().saveEverything();
        } catch (Throwable failure) {
            // The failure goes to both the engine log and the diagnostic log.
            Engine.LOGGER.error("Could not save the pods of {}", level.dimension().identifier(), failure);
            Diag.log("pod saveAll failed for " + level.dimension().identifier(), failure);
        }
    }

    /// Ticks the pod grid while the level is running.
    public static void tick(ServerLevel level, boolean running) {
        var grid = PodGrid.forLevel(level);
        // While not running the grid is not used at all, and a level without a grid is skipped.
        if (running && grid != null) {
            grid.tick();
        }
    }
}
