/*
 * Holds a parsed pod query and runs it against the asker's ServerPodGrid. With an id, pods looks
 * up that one pod. Otherwise it passes the loaded pods to the Start, keeps those that fits
 * accepts, sorts them by distance from the asker when asked, and cuts the list to limit. byId
 * builds the id form, and pods never reads that form's other fields.
 */
package dev.samp.sampphysics.commands.pick;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.samp.sampphysics.commands.CommandBasics;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.pod.LivePod;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A parsed pod request: who to start from, the filters to obey, and how to order the result. */
public record PodQuery(
		@Nullable UUID id,
		Start start,
		@Nullable Range distance,
		@Nullable Range mass,
		@Nullable Range speed,
		@Nullable String name,
		PodQuery.Order order,
		int limit
) {
	/** The loaded pods this query picks, filtered, ordered and cut to the limit. */
	public List<LivePod> pods(CommandSourceStack asker) throws CommandSyntaxException {
		ServerPodGrid grid = CommandBasics.containerOrThrow(asker);
		if (this.id != null) {
			if (!(grid.owningPod(this.id) instanceof LivePod pod))
				throw QueryReader.NO_SUCH_POD.create();
			return List.of(pod);
		}
		List<LivePod> loaded = grid.allPods();
		// Returning here means no Start picker ever gets an empty list, where RANDOM's nextInt(0)
		// and LATEST's getLast would throw.
		if (loaded.isEmpty())
			return List.of();
		Vec3 from = asker.getPosition();
		List<LivePod> found = new ObjectArrayList<>();
		for (LivePod pod : this.start.pick(asker, loaded))
			if (this.fits(pod, from))
				found.add(pod);
		if (this.order != Order.AS_FOUND) {
			// Squared distance sorts the same as real distance without a square root, and FURTHEST
			// reuses the same comparator reversed.
			Comparator<LivePod> nearestFirst = Comparator.comparingDouble(
					candidate -> candidate.pose().position().distanceSquared(from.x(), from.y(), from.z()));
			found.sort(this.order == Order.NEAREST ? nearestFirst : nearestFirst.reversed());
		}
		return found.size() > this.limit ? new ObjectArrayList<>(found.subList(0, this.limit)) : found;
	}

	static PodQuery byId(UUID id) {
		return new PodQuery(id, Start.ALL, null, null, null, null, Order.AS_FOUND, 1);
	}

	private boolean fits(LivePod pod, Vec3 from) {
		// Distance and speed are tested as squared values, so with distance=..10 a pod 8 blocks
		// away passes because 64 ≤ 100. Mass is tested as is, and name must match exactly.
		return (this.distance == null
				|| this.distance.holds(pod.pose().position().distanceSquared(from.x(), from.y(), from.z()), true))
				&& (this.mass == null || this.mass.holds(pod.weights().kilograms(), false))
				&& (this.speed == null
				|| this.speed.holds(pod.measuredVelocity().lengthSquared(), true))
				&& (this.name == null || this.name.equals(pod.name()));
	}

	/** How the found pods should be ordered. */
	public enum Order {
		AS_FOUND, NEAREST, FURTHEST
	}
}
