package dev.samp.sampphysics.updates;

import dev.samp.sampphysics.api.UpdateChecker;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Carries update findings and the one-time update question into the chat window.
 * <p>
 * What arrives before the player is in a world is kept, and told once a world has been joined.
 */
public final class UpdateNotice {
	private static final List<UpdateChecker.Found> WAITING = new CopyOnWriteArrayList<>();
	private static final List<UpdateChoice> TO_ASK = new CopyOnWriteArrayList<>();
	/** Which mods have been told about this run, so each finding is shown once. */
	private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();
	private static final AtomicBoolean LISTENING = new AtomicBoolean();

	private UpdateNotice() {
	}

	/**
	 * Reads a "/<command> updates on|off" out of what was typed, and switches the check. True when this
	 * was about a known mod, so the line was handled here.
	 */
	public static boolean answer(String typed) {
		// For example, "/foo  updates on" splits into ["foo", "updates", "on"]. The leading slash
		// is optional and runs of spaces split as one.
		String[] words = typed.trim().replaceFirst("^/", "").split(" +");
		// turn() is reached only after the shape checks pass. Other lines, and unknown mods,
		// return false so the line goes on as typed.
		if (words.length != 3 || !words[1].equals("updates") || !(words[2].equals("on") || words[2].equals("off"))
				|| !UpdateChecker.turn(words[0], words[2].equals("on"))) {
			return false;
		}
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			player.sendSystemMessage(UpdateChecker.stateLine(words[0]).copy().withStyle(ChatFormatting.YELLOW));
		}
		return true;
	}

	/** Queues the question, asked in a world if the check is off and was never asked about. */
	public static void ask(UpdateChoice choice) {
		TO_ASK.add(choice);
		listen();
	}

	/** Queues one finding and, when a world is loaded, tells it at once. */
	public static void offer(UpdateChecker.Found found) {
		WAITING.add(found);
		listen();
		// The telling runs on the game thread.
		Minecraft game = Minecraft.getInstance();
		// A finding that comes before the client exists waits in WAITING for the join listener.
		if (game != null) {
			game.execute(UpdateNotice::tellWaiting);
		}
	}

	private static void listen() {
		// The join listener is registered at most once, whichever of ask or offer comes first.
		if (LISTENING.compareAndSet(false, true)) {
			ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(UpdateNotice::tellWaiting));
		}
	}

	private static Component message(UpdateChecker.Found found) {
		String address = found.link().toString();
		MutableComponent hint = Component.translatableWithFallback("sampphysics.update.opens",
				"Opens %s", address);
		if (!found.note().isEmpty()) {
			hint = hint.append("\n").append(Component.literal(found.note()).withStyle(ChatFormatting.GRAY));
		}
		// An effectively final copy is needed so the hover lambda below can capture it.
		Component shown = hint;
		Component button = Component.translatableWithFallback(
						found.fromGitHub() ? "sampphysics.update.github" : "sampphysics.update.curseforge",
						found.fromGitHub() ? "[Download on GitHub]" : "[Download on CurseForge]")
				.withStyle(style -> style
						.withColor(ChatFormatting.AQUA)
						.withUnderlined(true)
						.withClickEvent(new ClickEvent.OpenUrl(found.link()))
						.withHoverEvent(new HoverEvent.ShowText(shown)));
		return Component.translatableWithFallback("sampphysics.update.found",
						"%s %s is out, you have %s.", found.displayName(), found.latest(), found.installed())
				.withStyle(ChatFormatting.YELLOW)
				.append(" ").append(button);
	}

	private static Component question(UpdateChoice choice) {
		String on = "/" + choice.command + " updates on";
		String off = "/" + choice.command + " updates off";
		// SuggestCommand only fills the chat box; nothing changes until the player presses Enter.
		Component button = Component.translatableWithFallback("sampphysics.update.ask.yes", "[Turn it on]")
				.withStyle(style -> style
						.withColor(ChatFormatting.AQUA)
						.withUnderlined(true)
						.withClickEvent(new ClickEvent.SuggestCommand(on))
						.withHoverEvent(new HoverEvent.ShowText(Component.translatableWithFallback(
						"sampphysics.update.ask.puts",
						"Puts %s in the chat box: press Enter to turn it on", on))));
		Component command = Component.literal(off).withStyle(style -> style
				.withColor(ChatFormatting.AQUA)
				.withClickEvent(new ClickEvent.SuggestCommand(off)));
		return Component.translatableWithFallback("sampphysics.update.ask",
						"Should %s tell you when a new version is out? It reads one small file on GitHub, "
						+ "sends nothing about you and downloads nothing.", choice.displayName)
				.withStyle(ChatFormatting.YELLOW)
				.append(" ").append(button).append("\n")
				.append(Component.translatableWithFallback("sampphysics.update.ask.off",
						"You can turn it off again any time with %s.", command).withStyle(ChatFormatting.GRAY));
	}

	private static void tellWaiting() {
		LocalPlayer player = Minecraft.getInstance().player;
		// With no player in a world, both queues are left as they are and told on the next join.
		if (player == null) {
			return;
		}
		for (UpdateChoice choice : TO_ASK) {
			// askOnce() records the asking, so each mod's question appears at most once ever, not
			// just once per run.
			if (!choice.isOn() && choice.askOnce()) {
				player.sendSystemMessage(question(choice));
			}
		}
		// Every queued question is dropped after one pass, including those not shown, because
		// their outcome is already settled.
		TO_ASK.clear();
		// WAITING is never cleared. TOLD limits each mod to one message per run, so a later
		// finding for a mod already told is not shown.
		for (UpdateChecker.Found found : WAITING) {
			if (TOLD.add(found.modId())) {
				player.sendSystemMessage(message(found));
			}
		}
	}
}
