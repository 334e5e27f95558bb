package dev.samp.sampphysics.world;

import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Carries explosion rays through the zones of pods.
 */
public final class PodBlasts {

	/**
	 * Impulse given to a moving pod at a block a blast ray stops at or wind hits
	 */
	private static final double SHOVE = 5.0;

	private PodBlasts() {
	}

	/**
	 * Carries one step of a blast ray through the zones of the pods it crosses
	 * <p>
	 * Each crossed block loses the ray some power, blocks the ray still has power for are added to those to blow,
	 * and a moving pod is shoved once per block where the ray runs out or wind hits
	 *
	 * @param power the power left of the ray
	 * @param shoved the blocks already shoved, made when first needed
	 * @return what is left in the end
	 */
	public static float throughPods(final Explosion explosion, final ServerLevel level, final Vec3 center, final ExplosionDamageCalculator calculator, final boolean wind, final Set<BlockPos> toBlow, final BlockPos worldPos, final double rayX, final double rayY, final double rayZ, final float power, final LocalRef<Set<BlockPos>> shoved) {
		// Without pods the ray's power passes through untouched.
		if (!Where.anyPods(level))
			return power;

		final Vec3 rayPoint = new Vec3(rayX, rayY, rayZ);
		float left = power;

		// The same power is spent across every pod the world block overlaps, in turn.
		for (final Pod crossed : Where.overlapping(level, new Bounds(worldPos))) {
			final Pose pose = crossed.pose();

			// The ray point is carried into the zone and floored to the pod block it falls in.
			final BlockPos hit = BlockPos.containing(pose.toZone(rayPoint));

			final BlockState hitState = level.getBlockState(hit);

			// Taken before the loss, so a shove only happens on the block where the ray goes from
			// positive power to negative.
			final boolean hadPower = left > 0.0F;

			final Optional<Float> resistance = calculator.getBlockExplosionResistance(explosion, level, hit, hitState, level.getFluidState(hit));
			if (resistance.isPresent())
				left -= (resistance.get() + 0.3F) * 0.3F;

			// Power of exactly zero neither blows the block nor shoves.
			if (left > 0.0F && calculator.shouldBlockExplode(explosion, level, hit, hitState, left))
				toBlow.add(hit);

			final boolean windHit = !hitState.isAir() && wind;

			// firstShove runs before the LivePod test, so blocks of pods that do not move are
			// still marked as shoved.
			if (hadPower && (left < 0.0F || windHit) && firstShove(shoved, hit) && crossed instanceof final LivePod moving) {
				final Vec3 blockMiddle = Vec3.atCenterOf(hit);
				// The push points from the blast centre, taken into the zone, toward the block's
				// middle, with length SHOVE.
				moving.motion().impulseAt(blockMiddle, blockMiddle.subtract(pose.toZone(center)).normalize().scale(SHOVE));
			}
		}

		return left;
	}

	/**
	 * Whether the block has not been shoved yet this blast, and marks it as shoved
	 */
	private static boolean firstShove(final LocalRef<Set<BlockPos>> shoved, final BlockPos hit) {
		// The set is made on first use and kept in the LocalRef, so a block gets at most one shove
		// for the whole blast.
		if (shoved.get() == null)
			shoved.set(new HashSet<>());
		return shoved.get().add(hit);
	}
}
