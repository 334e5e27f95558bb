package dev.samp.sampphysics.physics.air;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Air {

	/**
	 * Curves are keyed by dimension key, not by level. Levels sharing a key share the curve built
	 * from whichever level came first.
	 */
	private static final Map<ResourceKey<Level>, ThinningCurve> CURVES = new ConcurrentHashMap<>();

	/**
	 * Gravity, straight down.
	 */
	public static final Vector3dc PULL = new Vector3d(0, -11.0, 0);

	/**
	 * Drag.
	 */
	public static final double DRAG = 0.09f;

	private Air() {
	}

	/**
	 * How thick the air is at a height, from a curve built once per dimension.
	 *
	 * @param level
	 * 		The level.
	 * @param y
	 * 		The height.
	 */
	public static double thicknessAt(Level level, double y) {
		// computeIfAbsent builds each curve once, even when levels ask from several threads.
		return CURVES.computeIfAbsent(level.dimension(), unused -> ThinningCurve.forLevel(level)).at(y);
	}

}
