package dev.samp.sampphysics.world;

import dev.samp.sampphysics.client.LocalLevel;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.zone.PodContainerExtra;

import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.core.Position;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * Lookups for the pod that owns a position: something is inside a pod if it stands in a chunk
 * column that belongs to that pod.
 */
@UtilityClass
public class Where {
	/**
	 * Takes chunk coordinates. Returns null when the level has no grid or no pod owns the column.
	 */
	@Nullable
	public Pod chunk(Level level, int chunkX, int chunkZ) {
		var grid = PodGrid.forLevel(level);
		return grid == null ? null : grid.podOfChunk(chunkX, chunkZ);
	}

	/** {@code true} if the level holds any pods right now. */
	public boolean anyPods(Level level) {
		// Levels without the container extra always report no pods.
		return level instanceof PodContainerExtra server && !server.sampphysics$zoneContainer().allPods().isEmpty();
	}

	/** Pods whose bounds overlap the box. */
	public Iterable<Pod> overlapping(Level level, Bounds box) {
		if (!(level instanceof PodContainerExtra server))
			return List.of();
		var grid = server.sampphysics$zoneContainer();
		// An empty container skips the overlap search.
		return grid.allPods().isEmpty() ? List.of() : grid.findOverlapping(box);
	}

	@Nullable
	public Pod pod(Entity who) {
		// Uses the entity's chunk, not its exact coordinates.
		var chunk = who.chunkPosition();
		return chunk(who.level(), chunk.x(), chunk.z());
	}

	@Nullable
	public Pod pod(Level level, double x, double z) {
		// Flooring before the shift keeps negatives right: x = -0.5 lands in block -1 and chunk
		// -1, where truncation would give chunk 0.
		return chunk(level, SectionPos.blockToSectionCoord(Mth.floor(x)), SectionPos.blockToSectionCoord(Mth.floor(z)));
	}

	@Nullable
	public Pod pod(Level level, Vector3dc world) {
		return pod(level, world.x(), world.z());
	}

	@Nullable
	public Pod pod(Level level, Vec3i world) {
		return chunk(level, SectionPos.blockToSectionCoord(world.getX()), SectionPos.blockToSectionCoord(world.getZ()));
	}

	/** {@link #pod(Level, double, double)} for a {@link Position}. */
	@Nullable
	public Pod pod(Level level, Position world) {
		// y is ignored; ownership is by chunk column.
		return pod(level, world.x(), world.z());
	}

	/** The pod at the spot in the local client level, as the drawn pod. */
	@Nullable
	public DrawnPod shown(double blockX, double blockZ) {
		// A pod that is not a DrawnPod throws on this cast.
		return (DrawnPod) pod(LocalLevel.get(), blockX, blockZ);
	}
}
