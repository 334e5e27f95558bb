package dev.samp.sampphysics.physics.blocks;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.BlockRules;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.physics.reactions.ReactionTable;
import dev.samp.sampphysics.pod.weight.Reweigh;
import dev.samp.sampphysics.save.SaveFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The block values set for the world being played, kept in its save.
 * <p>
 * Changing a value while the world runs writes the file and makes the change live at once.
 */
public final class WorldChanges {
    public static final String FILE = "block_changes.json";

    /**
     * The file's whole shape: each block id maps to its change, and blocks without a change are
     * left out.
     */
    private static final Codec<Map<Identifier, BlockChange>> FILE_CODEC =
            Codec.unboundedMap(Identifier.CODEC, BlockChange.CODEC);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Written on start and stop, and read by codeChanged, which may run off the server thread;
     * null while no world runs.
     */
    @Nullable
    private static volatile MinecraftServer running;

    private WorldChanges() {}

    // ---- the world's own values ----

    /** Read this world's file as the world comes up. */
    public static void atStart(MinecraftServer server) {
        running = server;
        Path file = fileOf(server);
        // Stays empty if the file can neither be read nor moved aside, so the world still comes
        // up, with no values of its own.
        Map<Identifier, BlockChange> read = Map.of();
        try {
            read = readOrMoveAside(file);
        } catch (IOException stuck) {
            Engine.LOGGER.error("The block values set for this world ({}) could not be read or moved aside: {}", FILE,
                    stuck.getMessage());
        }
        BlockData.useWorld(read);
    }

    /** Stop tracking the server as it comes down; the file stays on disk. */
    public static void atStop() {
        running = null;
    }

    /**
     * Set a block's value - or, with no value, clear all of its changes - write this world's file,
     * make the change live at once and send the world's values to every player.
     */
    public static void change(MinecraftServer server, Identifier block, @Nullable BlockRules.Value value,
            @Nullable Object amount) throws IOException {
        // Edits a copy. The live values change only after the file is written, so a failed write
        // leaves the running world as it was.
        Map<Identifier, BlockChange> changes = new TreeMap<>(BlockData.world());
        // With no value, the block's whole entry goes. Otherwise the new value is merged into its
        // existing change, and a change left empty is dropped.
        BlockChange now = value == null ? BlockChange.NONE
                : changes.getOrDefault(block, BlockChange.NONE).with(value, amount);
        if (now.isEmpty()) {
            changes.remove(block);
        } else {
            changes.put(block, now);
        }
        Path file = fileOf(server);
        // The result is not used, because the new values come from the live copy. This call only
        // gets an unreadable file out of the way, and its IOException stops the change before any
        // write.
        readOrMoveAside(file); // a file we cannot read is moved aside, never written over
        JsonElement json = FILE_CODEC.encodeStart(JsonOps.INSTANCE, changes).getOrThrow(IllegalStateException::new);
        SaveFiles.writeText(file, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n");
        BlockData.useWorld(changes);
        reapply(server); // make the change live in every level at once
        // Sends the values now live, taken after useWorld, and not the local map.
        Wire.sendAll(server.getPlayerList().getPlayers(), new ToClient.WorldValues(BlockData.world()));
    }

    /** The code's values changed while the game ran: apply them again on the running server. */
    public static void codeChanged() {
        MinecraftServer server = running;
        if (server != null) {
            // Reapply runs on the server thread, in turn with the ticks.
            server.execute(() -> reapply(server));
        }
    }

    /** This block's change in this world, if it has one. */
    @Nullable
    public static BlockChange of(Identifier block) {
        return BlockData.world().get(block);
    }

    /**
     * Make the values live: rebuild the block table and the reaction table, and re-weigh every pod
     * in each level that has physics.
     */
    public static void reapply(MinecraftServer server) {
        BlockData.rebuild();
        ReactionTable.rebuild();
        for (ServerLevel level : server.getAllLevels()) {
            PodPhysics physics = PodPhysics.get(level);
            if (physics != null) {
                Reweigh.all(level);
                physics.scene().terrain().valuesChanged();
            }
        }
    }

    // ---- the file ----

    private static Path fileOf(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("sampphysics").resolve(FILE);
    }

    /**
     * This world's values as read from the file. A file we cannot read is moved aside under a name
     * stamped with the time, so the bad text is not destroyed. Values outside their bounds are
     * warned about and bounded.
     */
    private static Map<Identifier, BlockChange> readOrMoveAside(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        Map<Identifier, BlockChange> read;
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            read = FILE_CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(IllegalStateException::new);
        } catch (IOException | RuntimeException unreadable) {
            // The stamp is only to the second, so a second bad file within the same second gets
            // "-2", "-3" and so on.
            Path aside = file.resolveSibling("block_changes.unreadable-" + LocalDateTime
                    .now().format(STAMP) + ".json");
            for (int more = 2; Files.exists(aside); more++) {
                aside = file.resolveSibling("block_changes.unreadable-" + LocalDateTime.now().format(STAMP) + "-"
                        + more + ".json");
            }
            // The move does not replace an existing file, so a name taken in the meantime throws
            // here instead of losing either file.
            Files.move(file, aside);
            Engine.LOGGER.error(
                    "The block values set for this world ({}) could not be read ({}), the file was moved aside as {}",
                    FILE, unreadable.getMessage(), aside.getFileName());
            return Map.of();
        }
        List<String> problems = new ArrayList<>();
        Map<Identifier, BlockChange> bounded = new TreeMap<>();
        // Each value is bounded rather than rejected, and the problems are gathered so one warning
        // lists them all.
        read.forEach((block, change) -> bounded.put(block, change.bounded(block, problems)));
        if (!problems.isEmpty()) {
            Engine.LOGGER.warn("Block values set for this world are outside their bounds: {}", problems);
        }
        return bounded;
    }
}
