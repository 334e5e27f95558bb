/*
 * Drives the block command through the real command dispatcher. First the mod's command
 * registration and server starting events run against a server rooted in a temporary world folder.
 * Each command gets a source whose message sink appends every reply to heard, so the assertions
 * read exactly the lines the command sent. One test sets a value and checks both the reply and the
 * world's JSON file, then shows the block. The other covers reset, an unknown block id and a
 * caller below permission level 2.
 */
package dev.samp.sampphysics.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.samp.sampphysics.fabric.FabricEntry;
import dev.samp.sampphysics.physics.blocks.WorldChanges;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /sampphysics block} run as FabricEntry registers it, on a started server. */
class BlockCommandsTest {
    @TempDir
    Path world;
    private MinecraftServer server;
    /**
     * Replies in the order they arrived; JUnit makes a new instance per test, so each test starts
     * with an empty list and clears it by hand between commands.
     */
    private final List<String> heard = new ArrayList<>();

    @BeforeEach
    void start() {
        // Set before ensureStarted, which reads its settings files from this folder.
        System.setProperty("fabric.configDir", "target/test-config");
        FabricEntry.ensureStarted();
        server = new MinecraftServer(world);
        // Registration has to run before any execute, or the dispatcher holds no sampphysics node.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(), null, true);
        // Starting the server binds the world changes to this world folder; set writes under
        // world/sampphysics and show reads back from it.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Test
    void showsValuesAndSetWritesTheWorldFile() throws Exception {
        run("sampphysics block minecraft:stone set weight 2.5", 2);
        assertEquals(List.of("Set the weight of minecraft:stone to 2.5 in this world"), heard);
        // The file sits at <world>/sampphysics/<WorldChanges.FILE>, the same path every later
        // check reads.
        String file = Files.readString(world.resolve("sampphysics").resolve(WorldChanges.FILE));
        assertTrue(file.contains("\"minecraft:stone\"") && file.contains("\"weight\": 2.5"), file);

        heard.clear();
        run("sampphysics block minecraft:stone", 2);
        assertEquals("minecraft:stone in pods:", heard.getFirst());
        // Eight lines: the header checked above plus one line per value.
        assertEquals(8, heard.size(), heard::toString);
        assertTrue(heard.contains("weight: 2.5 (set in this world)"), heard::toString);
        assertTrue(heard.contains("floats as: nothing"), heard::toString);
    }

    @Test
    void resetUnknownBlocksAndPlayersWithoutRights() throws Exception {
        run("sampphysics block minecraft:stone set shatters true", 2);
        run("sampphysics block minecraft:stone reset", 2);
        assertEquals("Reset every value of minecraft:stone in this world", heard.getLast());
        // After reset the block's entry is gone from the file as a whole, not only the one value
        // set before it.
        assertFalse(Files.readString(world.resolve("sampphysics").resolve(WorldChanges.FILE)).contains("stone"));

        assertEquals("There is no block called minecraft:cloud",
                assertThrows(CommandSyntaxException.class, () -> run("sampphysics block minecraft:cloud", 2)).getMessage());
        // Below the game master level the block node is hidden, so the line does not parse.
        assertThrows(CommandSyntaxException.class, () -> run("sampphysics block minecraft:stone set weight 3", 0));
        // The refused command wrote nothing, so the file still holds no stone entry from the reset
        // above.
        assertFalse(Files.readString(world.resolve("sampphysics").resolve(WorldChanges.FILE)).contains("stone"));
    }

    private void run(String line, int permission) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(
                (Component message) -> heard.add(message.getString()), server.overworld(), Vec3.ZERO, Vec2.ZERO, null, server, permission);
        server.getCommandDispatcher().execute(line, source);
    }
}
