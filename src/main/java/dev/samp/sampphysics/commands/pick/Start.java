/*
 * Lists the '@' letters a pod query can start from, each with a suggestion hint and a picker that
 * PodQuery.pods calls with the non-empty loaded list before any filter. ALL passes the list
 * through, and NEAREST, RANDOM and LATEST choose from it. VIEWED, TRACKING and INSIDE look a pod
 * up from the asker instead and keep it only if it is a LivePod.
 */
package dev.samp.sampphysics.commands.pick;

import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Where a query picks from, before the filters narrow it down. */
public enum Start {
	ALL('e', "all", (asker, pods) -> pods),
	NEAREST('n', "nearest", Start::closest),
	/**
	 * The list is never empty here, since PodQuery.pods returns early for none, so nextInt always
	 * gets a positive bound.
	 */
	RANDOM('r', "random", (asker, pods) -> List.of(pods.get(asker.getLevel().getRandom().nextInt(pods.size())))),
	VIEWED('v', "viewed", (asker, pods) -> one(lookedAt(asker))),
	LATEST('l', "latest", (asker, pods) -> List.of(pods.getLast())),
	TRACKING('t', "tracking", (asker, pods) -> one(asker.getEntity() == null ? null : Rider.of(asker.getEntity()).footing())),
	INSIDE('i', "inside", (asker, pods) -> one(Where.pod(asker.getLevel(), asker.getPosition())));

	final char letter;
	final Component hint;
	private final BiFunction<CommandSourceStack, List<LivePod>, List<LivePod>> picker;

	Start(
			char letter,
			String word,
			BiFunction<CommandSourceStack, List<LivePod>, List<LivePod>> picker
	) {
		this.letter = letter;
		this.picker = picker;
		this.hint = Component.translatable("argument.sampphysics.pods.start." + word);
	}

	@Nullable static Start byLetter(char typed) {
		for (Start start : values())
			if (start.letter == typed)
				return start;
		return null;
	}

	List<LivePod> pick(CommandSourceStack asker, List<LivePod> pods) {
		return this.picker.apply(asker, pods);
	}

	/**
	 * QueryReader refuses this start where only one pod is allowed, unless limit is 1.
	 */
	boolean picksMany() {
		return this == ALL;
	}

	private static List<LivePod> closest(CommandSourceStack asker, List<LivePod> pods) {
		Vec3 from = Seen.inWorld(asker.getLevel(), asker.getPosition());
		LivePod closest = null;
		double closestSquared = Double.POSITIVE_INFINITY;
		for (LivePod pod : pods) {
			double squared = pod.pose().position().distanceSquared(from.x(), from.y(), from.z());
			// The strict comparison keeps the first of equally near pods.
			if (squared < closestSquared) {
				closestSquared = squared;
				closest = pod;
			}
		}
		return one(closest);
	}

	@Nullable private static Pod lookedAt(CommandSourceStack asker) {
		Entity looker = asker.getEntity();
		// Entity.pick with fluids included returns a BlockHitResult of type MISS when nothing is
		// hit within 100 blocks, so the type check drops misses.
		if (looker == null || !(looker.pick(100D, 1F, true) instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
			return null;
		}
		return Where.pod(asker.getLevel(), hit.getBlockPos());
	}

	private static List<LivePod> one(@Nullable Pod pod) {
		return pod instanceof LivePod found ? List.of(found) : List.of();
	}
}
