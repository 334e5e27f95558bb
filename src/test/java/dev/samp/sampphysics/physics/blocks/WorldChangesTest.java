/*
 * Checks the per-world block_changes file. A change made while one server runs on a folder must
 * come back when a new server starts on the same folder. An unreadable file must be moved aside,
 * and an out-of-range value bounded. Each test gets its own temporary world, and open() builds a
 * server on it and fires SERVER_STARTING, which loads the file.
 */
package dev.samp.sampphysics.physics.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.samp.sampphysics.api.BlockRules;
import dev.samp.sampphysics.api.BlockValues;
import dev.samp.sampphysics.fabric.FabricEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** block_changes.json written by one run of a world and read back by the next. */
class WorldChangesTest {
    private static final Identifier STONE = Identifier.parse("minecraft:stone");

    @TempDir
    Path world;

    @BeforeAll
    static void start() {
        System.setProperty("fabric.configDir", "target/test-config");
        FabricEntry.ensureStarted();
    }

    @Test
    void changesComeBackAtTheNextStart() throws IOException {
        MinecraftServer first = open();
        // Three value types go through the same call: a double, a boolean and an Identifier.
        WorldChanges.change(first, STONE, BlockRules.Value.WEIGHT, 2.5);
        WorldChanges.change(first, STONE, BlockRules.Value.SHATTERS, true);
        WorldChanges.change(first, STONE, BlockRules.Value.FLOATS_AS, Identifier.parse("test:cork"));
        // Fires the stop event as a shutdown would, before a new server opens the same folder.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(first);

        // The returned server is not needed; WorldChanges.of and BlockValues are read statically
        // after the start.
        open();
        // Only the three values set come back present, each in its own position of BlockChange;
        // the rest stay empty.
        assertEquals(new BlockChange(Optional.of(2.5), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.of(true), Optional.of(Identifier.parse("test:cork")), Optional.empty()), WorldChanges.of(STONE));
        // The world's value takes effect in the live block values, not only in WorldChanges.
        assertEquals(2.5, BlockValues.of(Blocks.STONE.defaultBlockState()).weight());
    }

    @Test
    void anUnreadableFileIsMovedAsideAndValuesOutOfBoundsAreBounded() throws IOException {
        Path file = world.resolve("sampphysics").resolve(WorldChanges.FILE);
        Files.createDirectories(file.getParent());
        // A string where weight needs a number makes the whole file unreadable.
        Files.writeString(file, "{\"minecraft:stone\": {\"weight\": \"heavy\"}}");
        open();
        // Nothing is loaded for stone, and the file is renamed with the prefix
        // block_changes.unreadable- rather than deleted.
        assertNull(WorldChanges.of(STONE));
        try (var left = Files.list(file.getParent())) {
            assertTrue(left.anyMatch(aside -> aside.getFileName().toString().startsWith("block_changes.unreadable-")));
        }

        // A fill of 5 is outside its range and is bounded to 1.0 on load.
        Files.writeString(file, "{\"minecraft:stone\": {\"fill\": 5}}");
        open();
        assertEquals(Optional.of(1.0), WorldChanges.of(STONE).fill());
    }

    private MinecraftServer open() {
        MinecraftServer server = new MinecraftServer(world);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        return server;
    }
}
