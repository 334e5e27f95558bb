/*
 * Runs the update command on a started server whose feed property points at a local HTTP server
 * that always answers with a newer version. It then checks the chat replies, the saved properties
 * file, the line printed to standard error and how often each feed path was fetched. A second test
 * calls UpdateChecker.pick directly on feeds built by feedFor. System properties and System.err
 * are changed during the first test and put back in its finally block.
 */
package dev.samp.sampphysics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;

import dev.samp.sampphysics.fabric.FabricEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /sampphysics updates on|off} on a started server, against a feed served on 127.0.0.1. */
class UpdateCheckTest {
    private static final String LINK = "https://www.curseforge.com/minecraft/mc-mods/sampphysics";
    /**
     * The system properties the test changes; their earlier values are saved at the start and
     * restored at the end.
     */
    private static final List<String> PROPERTIES = List.of("fabric.configDir", "sampphysics.updates.feed", "sampphysics.updates");

    @TempDir
    Path folder;
    /**
     * Every message sent to the command source, in order. It is cleared before each command whose
     * replies are checked.
     */
    private final List<String> heard = new ArrayList<>();
    private MinecraftServer server;

    @Test
    void turningOnLooksInTheFeedAndBothAnswersAreSaved() throws Exception {
        Map<String, String> before = new HashMap<>();
        PROPERTIES.forEach(key -> before.put(key, System.getProperty(key)));
        FabricEntry.ensureStarted();
        // The installed version string. Only its part before any plus sign appears in the expected
        // update line.
        String installed = FabricLoader.getInstance().getModContainer("sampphysics").orElseThrow().getMetadata().getVersion().getFriendlyString();
        String game = SharedConstants.getCurrentVersion().name();
        Map<String, Integer> asked = new ConcurrentHashMap<>();
        // Port 0 lets the system choose a free port, which is read back below to build the feed
        // address.
        HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        feed.createContext("/", exchange -> {
            // Counts requests per path, so the test can prove the switched-off run fetched
            // nothing.
            asked.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            // Whatever path is asked, the answer names 999.0.0 for this game version, a value well
            // above any installed one.
            byte[] body = feedFor(game, "999.0.0").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feed.start();
        String address = "http://127.0.0.1:" + feed.getAddress().getPort();
        PrintStream errBefore = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        try {
            // The choice writes to the config folder of the moment: a folder of this test's own.
            Path config = folder.resolve("config");
            System.setProperty("fabric.configDir", config.toString());
            // Everything written to System.err is copied into logged and still reaches the
            // console. Autoflush makes each println land at once.
            System.setErr(new PrintStream(new Tee(errBefore, logged), true, StandardCharsets.UTF_8));
            server = new MinecraftServer(folder.resolve("world"));
            // Fires the command registration event by hand, so the mod's commands exist on this
            // server's dispatcher.
            CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(), null, true);

            // Switched off, turning on neither asks the feed nor uses up this run's one look.
            System.setProperty("sampphysics.updates", "off");
            System.setProperty("sampphysics.updates.feed", address + "/switched-off.json");
            // No reply is checked here; the proof that the feed was not asked comes from asked at
            // the end.
            run("sampphysics updates on");
            System.clearProperty("sampphysics.updates");

            heard.clear();
            System.setProperty("sampphysics.updates.feed", address + "/newer.json");
            run("sampphysics updates on");
            assertEquals(List.of("SampPhysics looks for a new version each time the game starts. Turn it off any time with /sampphysics updates off."), heard);
            String saved = Files.readString(config.resolve("sampphysics.properties"));
            assertTrue(saved.contains("checkForUpdates = true") && saved.contains("updateQuestionAsked = true"), saved);
            String line = "SampPhysics 999.0.0 is out, this is " + installed.split("\\+")[0] + ". Download from CurseForge: " + LINK;
            // The update line may appear after the command returns, so the log is polled every 100
            // ms for up to ten seconds.
            for (int waited = 0; waited < 100 && !logged.toString(StandardCharsets.UTF_8).contains(line); waited++) {
                Thread.sleep(100);
            }
            assertTrue(logged.toString(StandardCharsets.UTF_8).contains(line), () -> "no \"" + line + "\" in " + logged);
            // Exactly one fetch, from the second path, which shows the switched-off run asked
            // nothing.
            assertEquals(Map.of("/newer.json", 1), asked);

            heard.clear();
            run("sampphysics updates off");
            assertEquals(List.of("SampPhysics does not look for new versions. Turn it on any time with /sampphysics updates on."), heard);
            saved = Files.readString(config.resolve("sampphysics.properties"));
            assertTrue(saved.contains("checkForUpdates = false"), saved);
        } finally {
            System.setErr(errBefore);
            feed.stop(0);
            // A property that was unset before is cleared, because setProperty does not accept a
            // null value.
            before.forEach((key, value) -> {
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
        }
    }

    @Test
    void aVersionThatIsNotNewerForThisGameFindsNothing() throws Exception {
        Version installed = Version.parse("1.4.0+mc1.21");
        // Three cases: the same version as installed is not newer, a newer version listed only for
        // another game version does not count, and 1.4.1 for this game is picked.
        assertNull(UpdateChecker.pick(JsonParser.parseString(feedFor("1.21", "1.4.0")).getAsJsonObject(), "sampphysics", "SampPhysics", installed, "1.21"));
        assertNull(UpdateChecker.pick(JsonParser.parseString(feedFor("1.20", "9.0.0")).getAsJsonObject(), "sampphysics", "SampPhysics", installed, "1.21"));
        assertEquals("1.4.1", UpdateChecker.pick(JsonParser.parseString(feedFor("1.21", "1.4.1")).getAsJsonObject(), "sampphysics", "SampPhysics", installed, "1.21").latest());
    }

    private static String feedFor(String game, String version) {
        // Builds the feed JSON, in which the mod id maps to a latest table from game version to
        // mod version, plus the download link.
        return "{\"sampphysics\": {\"latest\": {\"" + game + "\": \"" + version + "\"}, \"curseforgeUrl\": \"" + LINK + "\"}}";
    }

    private void run(String line) throws CommandSyntaxException {
        // Messages from the command go into heard, and permission level 4 is the game's highest.
        CommandSourceStack source = new CommandSourceStack(
                (Component message) -> heard.add(message.getString()), server.overworld(), Vec3.ZERO, Vec2.ZERO, null, server, 4);
        server.getCommandDispatcher().execute(line, source);
    }

    /** Writes to the console as before and keeps a copy. */
    private static final class Tee extends OutputStream {
        private final OutputStream console;
        private final ByteArrayOutputStream copy;

        Tee(OutputStream console, ByteArrayOutputStream copy) {
            this.console = console;
            this.copy = copy;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            copy.write(b);
            console.write(b);
        }

        @Override
        public synchronized void write(byte[] bytes, int from, int length) throws IOException {
            // Same order as the single-byte write: the copy first, then the console.
            copy.write(bytes, from, length);
            console.write(bytes, from, length);
        }
    }
}
