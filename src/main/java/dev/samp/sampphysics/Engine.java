/*
 * Holds the mod's shared constants and its startup steps. idOf puts paths in the mod's namespace,
 * and init loads the engine and server settings files from the config folder before starting
 * networking and creating the tag keys. prepareGrid wires only server grids. crashNote builds the
 * text added to crash reports.
 */
package dev.samp.sampphysics;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.physics.blocks.BlockData;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Engine {
    public static final String NAMESPACE = "sampphysics";
    /**
     * Where people report problems they have found in this mod.
     */
    public static final String BUG_REPORT_URL = "https://bugs.example/issues";
    public static final Logger LOGGER = LoggerFactory.getLogger("SampPhysics");

    /**
     * The note added to a crash report, pointing to where bugs in this mod are reported.
     */
    public static String crashNote() {
        // Joining with an empty first and last part gives the note a leading and a trailing line
        // break, which sets it apart from the rest of the report.
        return String.join(
                "\n",
                "",
                "Check this isn't caused by SampPhysics before reporting it to another mod.",
                "If it only happens with SampPhysics installed, report it here:",
                BUG_REPORT_URL,
                ""
        );
    }

    public static Identifier idOf(String path) {
        // For example idOf("springy") gives sampphysics:springy.
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    public static void init() {
        // Each settings file is read and rewritten once at start, before anything reads a value.
        Path config = FabricLoader.getInstance().getConfigDir();
        EngineOptions.OPTIONS.load(config.resolve("sampphysics-engine.properties"));
        ServerOptions.OPTIONS.load(config.resolve("sampphysics-server.properties"));
        Wire.start();
        // Calling this forces PhysicsTags to load, which creates its tag keys.
        PhysicsTags.register();
        LOGGER.info("Physics loaded");
    }

    /**
     * Wires a server grid to its world and rebuilds the block data. Client grids are left alone.
     */
    public static void prepareGrid(Level world, PodGrid grid) {
        if (grid instanceof ServerPodGrid serverGrid) {
            // The block data is rebuilt each time a server grid is wired, so every new server
            // world triggers a full rebuild.
            serverGrid.wire();
            BlockData.rebuild();
        }
    }
}
