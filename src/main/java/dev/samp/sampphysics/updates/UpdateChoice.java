package dev.samp.sampphysics.updates;

import dev.samp.sampphysics.api.SettingsFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * One mod's update check setting, and whether this player has been asked about it yet.
 * <p>
 * The check is off until the player turns it on, and the choice is kept in this mod's own settings
 * file.
 */
public final class UpdateChoice {
	public final String modId;
	public final String displayName;
	public final String feedAddress;
	/** The chat command that turns the check on or off. */
	public final String command;
	public final String fileName;
	public final Logger log;
	private final SettingsFile file;
	private final SettingsFile.OnOffSetting on;
	private final SettingsFile.OnOffSetting asked;
	private boolean lookedThisRun;

	public UpdateChoice(String modId, String displayName, String feedAddress, String command, String fileName, Logger log) {
		this.modId = modId;
		this.displayName = displayName;
		this.feedAddress = feedAddress;
		this.command = command;
		this.fileName = fileName;
		this.log = log;
		SettingsFile.Builder settings = new SettingsFile.Builder();
		// The switch defaults to off.
		this.on = settings.explain(
						"Look for a newer " + displayName + " when the game starts. It reads one small file on "
						+ "GitHub, sends nothing about you and downloads nothing.",
						"Off unless you turn it on: in game with /" + command + " updates on, or here.")
				.addSwitch("checkForUpdates", false);
		this.asked = settings.explain(
						"Set once " + displayName + " has asked about the check above (in chat, or in a server's log). Leave it as it is.")
				.addSwitch("updateQuestionAsked", false);
		this.file = settings.build();
		// A check that is on but was never asked about stays on only when the file already names the
		// question; otherwise it goes off until the player answers.
		boolean ownFile = mentionsAsked(path());
		file.load(path());
		// Only the on-but-never-asked case is rewritten. For example, a file with checkForUpdates
		// true but no updateQuestionAsked line is switched off and saved.
		if (!this.asked.getAsBoolean() && this.on.getAsBoolean()) {
			if (ownFile) {
				this.asked.set(true);
			} else {
				this.on.set(false);
			}
			this.file.writeOut(path());
		}
	}

	/** Record that the player has now been asked: a true return means this is the one time to ask. */
	public boolean askOnce() {
		// The file is written only on the first call that returns true. Later calls return false
		// without touching the disk.
		if (this.asked.getAsBoolean()) {
			return false;
		}
		this.asked.set(true);
		this.file.writeOut(this.path());
		return true;
	}

	public boolean isOn() {
		return this.on.getAsBoolean();
	}

	/**
	 * Claims this run's single look at the feed: true exactly once, no matter how many worlds the game
	 * visits.
	 */
	public boolean startLooking() {
		// This lives only in memory, so every game start gets one fresh look.
		if (this.lookedThisRun) {
			return false;
		}
		this.lookedThisRun = true;
		return true;
	}

	/** Flip the check from a chat command and remember that the player has now answered. */
	public void turn(boolean wanted) {
		this.on.set(wanted);
		// Answering by command counts as having been asked, so the question is not shown
		// afterwards.
		this.asked.set(true);
		this.file.writeOut(this.path());
	}

	/**
	 * Whether the file on disk already mentions the switch that askOnce() saves. A missing or unreadable
	 * file counts as no.
	 */
	private static boolean mentionsAsked(Path file) {
		try {
			return Files.exists(file) && Files.readAllLines(file, StandardCharsets.UTF_8).stream()
					.anyMatch(line -> line.trim().startsWith("updateQuestionAsked"));
		} catch (IOException | RuntimeException unreadable) {
			return false;
		}
	}

	private Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve(this.fileName);
	}
}
