package dev.samp.sampphysics.save;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.anchor.LoginPoints;
import dev.samp.sampphysics.api.UpdateChecker;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Knows when this world was saved by an older SampPhysics or SampCoasters. Its moving builds stay on
 * disk, but they are not loaded until the World Upgrader has run once, and this warns about that.
 */
public final class WorldMarker {
	public static final String FILE = "format.txt";
	private static final String UPGRADER = "sampphysics:upgrade";
	private static final String LINK_KEY = "worldUpgraderUrl";
	private static final String HOME_PAGE = "https://mods.example/world-upgrader";
	private static final String NOTICE =
			"This world was saved by an older SampPhysics or SampCoasters. Its moving builds are safe on "
			+ "disk, but they do not load until the SampPhysics World Upgrader has run once: put it in "
			+ "the mods folder next to SampPhysics, open the world, then take it out again. Until then no "
			+ "new moving builds or carts can be made in it. Get it here: %s";
	/** Checks that tell whether an unmarked world was played with an older mod. */
	private static final List<Predicate<Path>> PLAYED_BEFORE = new CopyOnWriteArrayList<>();
	private static volatile boolean older;
	/** Set when an installed World Upgrader could not finish, so the warning says why. */
	private static volatile @Nullable String upgradeFailed;

	private WorldMarker() {
	}

	/**
	 * Adds a check that answers true for a world saved by an older mod. A check must answer true only
	 * for such worlds, or new worlds would be treated as old ones.
	 */
	public static void addCheck(Predicate<Path> playedBefore) {
		PLAYED_BEFORE.add(playedBefore);
	}

	/** Called when the world opens. */
	public static void atStart(MinecraftServer server) {
		// These statics outlive a single world, so the previous world's state is cleared before
		// deciding again.
		older = false;
		LoginPoints.forgetHeld();
		upgradeFailed = null;
		Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		// Upgraders run first, so what they leave on disk and any failure they report count in the
		// decision below.
		runUpgraders(world);
		int marker = read(world);
		if (marker == SaveFiles.FORMAT) {
			return;
		}
		// A newer format only logs a warning. It is read as the current one and is not treated as
		// older.
		if (marker > SaveFiles.FORMAT) {
			Engine.LOGGER.warn("This world was saved by a newer SampPhysics (save format {}), it is read as format {}",
					marker, SaveFiles.FORMAT);
			return;
		}
		// Only a world with no marker, no mod folder, no failed upgrade and no match from any
		// check counts as new. That world gets the current format written.
		if (marker < 0 && !Files.isDirectory(world.resolve(SaveFiles.HOME))
				&& upgradeFailed == null && !playedBefore(world)) {
			try {
				SaveFiles.writeText(world.resolve(SaveFiles.HOME).resolve(FILE), SaveFiles.FORMAT + "\n");
			} catch (IOException problem) {
				Engine.LOGGER.error("Could not mark this world as save format {}: {}", SaveFiles.FORMAT, problem.getMessage());
			}
			return;
		}
		// Every other case lands here: a lower or unreadable marker (0), a mod folder without a
		// marker, a failed upgrade, or a matching check.
		older = true;
		UpdateChecker.ownLink(LINK_KEY);
		Engine.LOGGER.warn(NOTICE.formatted(link()));
	}

	/** Whether this world holds moving builds that this version will not load: what blocks new ones. */
	public static boolean isOlder() {
		return older;
	}

	/**
	 * The save format this world was last marked with: -1 when there is no marker file, else the
	 * number in format.txt, or 0 when that file cannot be read.
	 */
	public static int read(Path world) {
		Path file = world.resolve(SaveFiles.HOME).resolve(FILE);
		try {
			// The text is trimmed, so the "4\n" written by atStart reads back as 4.
			return Files.isRegularFile(file) ? Integer.parseInt(Files.readString(file, StandardCharsets.UTF_8).trim()) : -1;
		} catch (IOException | NumberFormatException unreadable) {
			return 0;
		}
	}

	/** Tells a player who can act on it, on every join. */
	public static void tellOnJoin(ServerPlayer player) {
		// Only game-master players hear this, and only while the world is marked older.
		if (!older || !Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
			return;
		}
		String address = link();
		MutableComponent link = Component.literal(address).withStyle(style -> style
				.withUnderlined(true)
				.withClickEvent(new ClickEvent.OpenUrl(URI.create(address))));
		player.sendSystemMessage(Component.translatableWithFallback("sampphysics.world_needs_upgrader",
				NOTICE, link).withStyle(ChatFormatting.GOLD));
		// The volatile field is read once, so the null check and the message use the same value.
		String failed = upgradeFailed;
		if (failed != null) {
			player.sendSystemMessage(Component.translatableWithFallback("sampphysics.world_upgrade_failed",
					"The World Upgrader stopped: %s", failed).withStyle(ChatFormatting.RED));
		}
	}

	private static String link() {
		URI fromFeed = UpdateChecker.ownLink(LINK_KEY);
		return fromFeed != null ? fromFeed.toString() : HOME_PAGE;
	}

	/** True when any registered check finds the old save. One broken check must not hide the others. */
	private static boolean playedBefore(Path world) {
		// The first check that answers true wins. A check that throws is logged and the rest still
		// run.
		for (Predicate<Path> check : PLAYED_BEFORE) {
			try {
				if (check.test(world)) {
					return true;
				}
			} catch (RuntimeException broken) {
				Engine.LOGGER.warn("A check for older saves failed: {}", broken.toString());
			}
		}
		return false;
	}

	/**
	 * Runs every installed World Upgrader entrypoint on this world before the warning is decided. One
	 * that throws must not take the warning down with it.
	 */
	private static void runUpgraders(Path world) {
		// Each entrypoint is a raw Function from the world path to a map holding "status" and
		// "message". A null report or a missing status counts as "failed", and "nothing" is not
		// logged.
		for (Function upgrader : FabricLoader.getInstance().getEntrypoints(UPGRADER, Function.class)) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> report = (Map<String, String>) upgrader.apply(world);
				String status = report == null ? "failed" : report.getOrDefault("status", "failed");
				String message = report == null ? "no report" : report.getOrDefault("message", "");
				if ("failed".equals(status)) {
					upgradeFailed = message;
					Engine.LOGGER.error(message);
				} else if (!"nothing".equals(status)) {
					Engine.LOGGER.info(message);
				}
			} catch (Throwable broken) {
				// Throwable is caught, errors included, so one upgrader cannot stop the others or
				// the marker decision. A later failure overwrites the text of an earlier one.
				upgradeFailed = broken.toString();
				Engine.LOGGER.error("The World Upgrader stopped: {}", broken.toString());
			}
		}
	}

}
