package dev.samp.sampphysics.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.samp.sampphysics.updates.UpdateChoice;
import dev.samp.sampphysics.updates.UpdateNotice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Looks in a version feed for a newer build of a mod. The check runs only once the person has
 * turned it on: a game shows a prompt, a dedicated server prints how to turn it on.
 *
 * <p>Each mod is looked up in the feed by its mod id. A feed that fails or does not answer is
 * only logged at debug level; nothing else happens.
 */
public final class UpdateChecker {

    /** Where this mod looks for its own new versions. */
    public static final String OWN_FEED =
            "https://feed.example/mods/versions.json";

    /** The largest answer that is read. */
    private static final int MOST_BYTES = 64 * 1024;

    /** The longest note from a GitHub release that is kept. */
    private static final int LONGEST_NOTE = 140;

    /** Each feed address is asked once and the answer is kept. */
    private static final Map<String, CompletableFuture<JsonObject>> FEEDS = new HashMap<>();

    /** The choices set up this run, by the command the mod's {@code updates} subcommand lives under. */
    private static final Map<String, UpdateChoice> CHOICES = new ConcurrentHashMap<>();

    private UpdateChecker() {}

    /**
     * Pick what is new for this game.
     *
     * <p>An enabled GitHub override counts when its version is newer than what is installed, it
     * has a trusted link, and it is newer than the CurseForge version, there is no CurseForge
     * version, or the override is forced. Otherwise the CurseForge version counts when it is newer
     * than what is installed and has a trusted link.
     *
     * @return what is new, fully filled in, or {@code null} when nothing is
     */
    @Nullable
    public static Found pick(JsonObject all, String modId, String displayName, Version installed, String game) {
        JsonObject mod = object(all, modId);
        // Only semantic versions are compared, so what is installed must be one too. Otherwise
        // nothing is offered.
        if (mod == null || !(installed instanceof SemanticVersion)) {
            return null;
        }
        Version onCurseForge = versionFor(object(mod, "latest"), game);
        JsonObject github = object(mod, "githubOverride");
        if (github != null && flag(github, "enabled")) {
            Version onGitHub = versionFor(object(github, "latest"), game);
            URI link = trusted(text(github, "url"));
            // force lets GitHub win over a newer or equal CurseForge version, but never over what
            // is installed.
            boolean gitHubCounts = onGitHub != null
                    && onGitHub.compareTo(installed) > 0
                    && (flag(github, "force") || onCurseForge == null || onGitHub.compareTo(onCurseForge) > 0);
            // a GitHub release without a trusted link is never offered
            if (gitHubCounts && link != null) {
                // The note is tidied because it lands in a one-line message. CurseForge answers
                // carry no note.
                return new Found(modId, displayName, plain(installed), plain(onGitHub), true, link, tidy(text(github, "note")));
            }
        }
        URI link = trusted(text(mod, "curseforgeUrl"));
        if (onCurseForge != null && link != null && onCurseForge.compareTo(installed) > 0) {
            return new Found(modId, displayName, plain(installed), plain(onCurseForge), false, link, "");
        }
        return null;
    }

    /**
     * Register this mod&rsquo;s check and act on the person&rsquo;s choice.
     * <ul>
     *   <li><b>turned on</b> &mdash; look at once.</li>
     *   <li><b>otherwise, in a game</b> &mdash; show the prompt.</li>
     *   <li><b>otherwise, on a server</b> &mdash; note the question as asked and log how to turn
     *       the check on.</li>
     * </ul>
     *
     * @param modId        the id used in this mod&rsquo;s {@code fabric.mod.json}
     * @param displayName  the name shown in log lines and messages
     * @param feedAddress  the place the feed lives
     * @param command      the command the check&rsquo;s {@code updates} subcommand lives under
     * @param settingsFileName this mod&rsquo;s config file, named in the server&rsquo;s log line
     * @param log          the mod&rsquo;s own logger
     */
    public static void start(String modId, String displayName, String feedAddress, String command, String settingsFileName, Logger log) {
        try {
            UpdateChoice choice = new UpdateChoice(modId, displayName, feedAddress, command, settingsFileName, log);
            // Stored before the choice is acted on, so the command and isOn see it even while the
            // prompt is open. A second start under the same command replaces the first.
            CHOICES.put(command, choice);
            if (choice.isOn()) {
                look(choice);
            } else if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
                UpdateNotice.ask(choice);
            } else {
                // no prompt on a server: it is told how to turn the check on instead
                choice.askOnce();
                log.info("{} does not look for new versions unless you turn it on: type \"{} updates on\" in this console, or set checkForUpdates = true in config/{}.", displayName, command, settingsFileName);
            }
        } catch (RuntimeException problem) {
            // A failure in setting up is only logged, so the mod goes on loading without a check.
            log.debug("Update check for {} could not be set up: {}", modId, String.valueOf(problem));
        }
    }

    /** Whether the mod set up under this command looks for new versions. */
    public static boolean isOn(String command) {
        UpdateChoice choice = CHOICES.get(command);
        return choice != null && choice.isOn();
    }

    /**
     * Turn this mod&rsquo;s update check on or off; turning it on also looks at once.
     *
     * @return {@code false} when nothing is set up under this command
     */
    public static boolean turn(String command, boolean on) {
        UpdateChoice choice = CHOICES.get(command);
        if (choice == null) {
            return false;
        }
        choice.turn(on);
        if (on) {
            look(choice);
        }
        return true;
    }

    /**
     * Note the question as asked for the mod set up under this command.
     *
     * @return {@code false} when nothing is set up under this command, otherwise what the choice reports
     */
    public static boolean askOnce(String command) {
        UpdateChoice choice = CHOICES.get(command);
        return choice != null && choice.askOnce();
    }

    /** Whether an update check is set up under this command. */
    public static boolean isSetUp(String command) {
        return CHOICES.containsKey(command);
    }

    /**
     * The {@code <command> updates} subcommand: shows whether the check is on, and with
     * {@code on} or {@code off} turns it on or off. Only owners may use it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> updatesCommand(String command) {
        return Commands.literal("updates")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(context -> tell(context.getSource(), command, null))
                .then(Commands.literal("on").executes(context -> tell(context.getSource(), command, Boolean.TRUE)))
                .then(Commands.literal("off").executes(context -> tell(context.getSource(), command, Boolean.FALSE)));
    }

    /** The line that tells whether the mod looks for new versions, and how to change that. */
    public static Component stateLine(String command) {
        UpdateChoice choice = CHOICES.get(command);
        // With nothing set up, the command name stands in for the display name.
        String name = choice == null ? command : choice.displayName;
        return isOn(command)
                ? Component.translatableWithFallback("sampphysics.update.on",
                        "%s looks for a new version each time the game starts. Turn it off any time with %s.",
                        name, "/" + command + " updates off")
                : Component.translatableWithFallback("sampphysics.update.off",
                        "%s does not look for new versions. Turn it on any time with %s.",
                        name, "/" + command + " updates on");
    }

    /**
     * A link of this mod&rsquo;s from its own feed. {@code sampphysics/<key>} is used first,
     * {@code <key>} at the top level of the feed otherwise. Returns {@code null} when updates are
     * switched off, no check is on, the feed has not answered yet, or the link is not trusted.
     *
     * @param key the name of the link in the feed, such as {@code wiki} or {@code community}
     */
    @Nullable
    public static URI ownLink(String key) {
        // While no check is on, the feed is never asked for links.
        if (switchedOff() || CHOICES.values().stream().noneMatch(UpdateChoice::isOn)) {
            return null;
        }
        try {
            // does not wait: nothing until the feed has answered
            JsonObject all = feedAt(OWN_FEED).getNow(null);
            if (all == null) {
                return null;
            }
            JsonObject own = object(all, "sampphysics");
            URI link = own == null ? null : trusted(text(own, key));
            return link != null ? link : trusted(text(all, key));
        } catch (RuntimeException notThere) {
            return null;
        }
    }

    /** Set up this mod&rsquo;s own check, unless it is nested inside another mod. */
    public static void startForSampPhysics(Logger log) {
        ModContainer own = FabricLoader.getInstance().getModContainer("sampphysics").orElse(null);
        if (own == null || own.getContainingMod().isPresent()) {
            return;
        }
        start("sampphysics", "SampPhysics", OWN_FEED, "sampphysics", "sampphysics.properties", log);
    }

    /** Run the {@code updates} subcommand; {@code on} is {@code null} when it only shows the state. */
    private static int tell(CommandSourceStack source, String command, @Nullable Boolean on) {
        // When on is null, turn is skipped and only isSetUp decides. Turning on also looks at once
        // inside turn.
        if ((on != null && !turn(command, on)) || !isSetUp(command)) {
            source.sendFailure(Component.translatableWithFallback("sampphysics.update.none", "This game has no update check for %s.", command));
            return 0;
        }
        source.sendSuccess(() -> stateLine(command), false);
        return 1;
    }

    /** Read the feed, log what is new and, in a game, offer it. */
    private static void look(UpdateChoice choice) {
        if (switchedOff() || !choice.startLooking()) {
            return;
        }
        ModContainer mod = FabricLoader.getInstance().getModContainer(choice.modId).orElse(null);
        if (mod == null) {
            return;
        }
        // Read here, on the calling thread, because the answer may arrive later on another thread.
        Version installed = mod.getMetadata().getVersion();
        String game = SharedConstants.getCurrentVersion().name();
        boolean onClient = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
        Logger log = choice.log;
        // exceptionally also catches a wrong status, a too-big or non-object answer from read, and
        // anything thrown in pick, so none of them reaches the game.
        feedAt(choice.feedAddress).thenAccept(all -> {
            Found found = pick(all, choice.modId, choice.displayName, installed, game);
            if (found == null) {
                return;
            }
            log.info("{} {} is out, this is {}. Download from {}: {}", found.displayName(), found.latest(), found.installed(), found.source(), found.link());
            if (onClient) {
                UpdateNotice.offer(found);
            }
        }).exceptionally(problem -> {
            log.debug("Update check for {} did not finish: {}", choice.modId, String.valueOf(problem));
            return null;
        });
    }

    /**
     * Start asking the feed at {@code feedAddress}, each address only once. The
     * {@code sampphysics.updates.feed} property replaces the address when it is set.
     */
    private static synchronized CompletableFuture<JsonObject> feedAt(String feedAddress) {
        // The property is read on every call, so the cache key is the address actually asked. With
        // the property set, every mod shares one request.
        String address = System.getProperty("sampphysics.updates.feed", feedAddress);
        CompletableFuture<JsonObject> asked = FEEDS.get(address);
        if (asked == null) {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(4))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(address))
                    .timeout(Duration.ofSeconds(5))
                    .header("User-Agent", "SampMods-UpdateCheck")
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            // read runs inside the future, so its errors fail the future rather than this call.
            asked = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                    .thenApply(UpdateChecker::read);
            // the client is shut down however the request ends
            asked.whenComplete((all, problem) -> client.shutdown());
            // The future is stored before it finishes, and a failed one stays too, so an address
            // that failed is not asked again until the game restarts.
            FEEDS.put(address, asked);
        }
        return asked;
    }

    /** Only "off", in any case, switches every check off. */
    private static boolean switchedOff() {
        // equalsIgnoreCase takes null, so an unset property leaves checks on.
        return "off".equalsIgnoreCase(System.getProperty("sampphysics.updates"));
    }

    /** A JSON true and nothing else. */
    private static boolean flag(JsonObject in, String key) {
        JsonElement value = in.get(key);
        // The string "true" or the number 1 does not count.
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    /** The object at {@code key}, or null when there is no such block or it is of another kind. */
    private static @Nullable JsonObject object(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /** A version without the {@code +} build suffix. */
    private static String plain(Version version) {
        String full = version.getFriendlyString();
        // For example, 1.4.0+mc1.21 becomes 1.4.0. Everything from the first + on is dropped.
        return full.contains("+") ? full.substring(0, full.indexOf('+')) : full;
    }

    /** The answer as a JSON object; anything but 200, or more than {@link #MOST_BYTES}, is an error. */
    private static JsonObject read(HttpResponse<InputStream> response) {
        try (InputStream body = response.body()) {
            // The try still closes the body when the status is wrong.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("answer " + response.statusCode());
            }
            // Reading one byte past the limit tells an answer of exactly 65536 bytes, which is
            // kept, from a longer one, which fails. The rest of a longer body is never read.
            byte[] bytes = body.readNBytes(MOST_BYTES + 1);
            if (bytes.length > MOST_BYTES) {
                throw new IllegalStateException("the file is too big");
            }
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException problem) {
            throw new IllegalStateException(problem);
        }
    }

    /** The text at {@code key}, or nothing, for whatever the feed did not send. */
    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /** A note fit for one line: control characters become spaces, and it is cut to {@link #LONGEST_NOTE}. */
    private static String tidy(String note) {
        // Line breaks and tabs are control characters, so a multi-line note becomes one line.
        // Trimming comes before the cut, so up to 140 characters of text remain.
        String clean = note.replaceAll("\\p{Cntrl}", " ").trim();
        return clean.length() > LONGEST_NOTE ? clean.substring(0, LONGEST_NOTE) : clean;
    }

    /**
     * Only an https address at github.com or curseforge.com, without user info; anything else,
     * or an address that cannot be read, is null.
     */
    private static @Nullable URI trusted(String address) {
        try {
            URI link = URI.create(address.trim());
            // the host must match exactly
            String host = link.getHost() == null ? "" : link.getHost().toLowerCase(Locale.ROOT);
            boolean ours = host.equals("github.com") || host.equals("curseforge.com") || host.equals("www.curseforge.com");
            // An http link, or one with a user part before the host, is refused.
            return "https".equalsIgnoreCase(link.getScheme()) && ours && link.getUserInfo() == null ? link : null;
        } catch (IllegalArgumentException unreadable) {
            return null;
        }
    }

    /** The version written for this game, or nothing when it is absent or not a semantic version. */
    private static @Nullable Version versionFor(@Nullable JsonObject byGame, String game) {
        String written = byGame == null ? "" : text(byGame, game);
        if (written.isEmpty()) {
            return null;
        }
        try {
            // Text that parses to a non-semantic version counts as no version, so it never takes
            // part in compareTo.
            return Version.parse(written) instanceof SemanticVersion numbered ? numbered : null;
        } catch (VersionParsingException unreadable) {
            return null; // a wrong line in the feed is treated as nothing
        }
    }

    /** What is new, with both versions written without their build suffix. */
    public record Found(String modId, String displayName, String installed, String latest,
                        boolean fromGitHub, URI link, String note) {
        public String source() {
            return fromGitHub ? "GitHub" : "CurseForge";
        }
    }

}
