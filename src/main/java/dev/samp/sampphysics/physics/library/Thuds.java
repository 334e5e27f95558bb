package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.LivePod;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Answers hard contacts reported by the native step with the struck block's break, place
 * and hit sounds over block particles.
 *
 * <p>A spot that keeps being hit stays quiet until it has gone a few ticks without a hard
 * contact.
 */
final class Thuds {

  /** Doubles per reported contact in the hit array. */
  private static final int HIT_LENGTH = 15;

  /** Contact strength per kilogram of the lighter pod above which a contact sounds. */
  private static final double HARD_PER_KILOGRAM = 25.0;

  /** Ticks a spot stays quiet after it last had a hard contact. */
  private static final long QUIET_TICKS = 2L;

  /**
   * Each hard contact plays three sounds at this volume.
   */
  private static final float VOLUME = 0.080000006F;

  private final ServerLevel world;
  private final LibraryTerrain terrain;
  private final Int2ObjectMap<LivePod> pods;
  /** Game time of the last hard contact, keyed by block position. */
  private final Long2LongOpenHashMap lastHeard = new Long2LongOpenHashMap();
  private final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
  private final BlockPos.MutableBlockPos corner = new BlockPos.MutableBlockPos();
  private final Vector3d firstPoint = new Vector3d();
  private final Vector3d secondPoint = new Vector3d();

  Thuds(ServerLevel world, LibraryTerrain terrain, Int2ObjectMap<LivePod> pods) {
    this.world = world;
    this.terrain = terrain;
    this.pods = pods;
    lastHeard.defaultReturnValue(-1L);
  }

  /** Plays the hard contacts among the step's reported hits. */
  void play(double[] hits, int count) {
    long now = world.getGameTime();
    // An entry at tick 100 is removed at tick 103, since 3 exceeds QUIET_TICKS, but kept at 102.
    lastHeard.long2LongEntrySet().removeIf(heard -> now - heard.getLongValue() > QUIET_TICKS);
    // Entry layout: 0 and 1 pod ids, 2 strength, 9-11 first point, 12-14 second point.
    for (int at = 0; at < count * HIT_LENGTH; at += HIT_LENGTH) {
      playIfHard(hits, at);
    }
  }

  private boolean heardRecently(LivePod pod, Vector3d local) {
    Vector3d pivot = pod.pose().pivot();
    cell.set(local.x() + pivot.x, local.y() + pivot.y, local.z() + pivot.z);
    corner.set(
        local.x() + pivot.x + 0.5, local.y() + pivot.y + 0.5, local.z() + pivot.z + 0.5);
    // Stores the current tick even on a repeat, so a spot hit every tick stays quiet. The key is
    // the point shifted half a block, while cell is what stateAt reads afterwards.
    return lastHeard.put(corner.asLong(), world.getGameTime()) != -1L;
  }

  private void play(BlockState struck, Vector3d where) {
    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, struck),
        where.x, where.y, where.z, 2, 0.0, 0.0, 0.0, 0.1);
    SoundType sounds = struck.getSoundType();
    // Pitch is this lowest value plus up to 0.4: break 0.4-0.8, place 0-0.4, hit 0.3-0.7.
    playOne(where, sounds.getBreakSound(), 0.39999999999999997);
    playOne(where, sounds.getPlaceSound(), 0.0);
    playOne(where, sounds.getHitSound(), 0.3);
  }

  private void playIfHard(double[] hits, int at) {
    LivePod first = pods.get((int) hits[at]);
    LivePod second = pods.get((int) hits[at + 1]);
    // A missing pod counts as infinitely heavy; with both missing the threshold is infinite and
    // nothing plays.
    double lighter = Math.min(first != null ? first.weights().kilograms() : Double.MAX_VALUE,
        second != null ? second.weights().kilograms() : Double.MAX_VALUE);
    // With 40 kg as the lighter pod the strength must exceed 1000. The negated form also rejects
    // NaN.
    if (!(hits[at + 2] > HARD_PER_KILOGRAM * lighter)) {
      return;
    }
    firstPoint.set(hits[at + 9], hits[at + 10], hits[at + 11]);
    secondPoint.set(hits[at + 12], hits[at + 13], hits[at + 14]);

    // Without a pod the struck material defaults to stone; each present pod must pass
    // the recency filter and supplies the block at its contact point.
    BlockState struck = Blocks.STONE.defaultBlockState();
    if (first != null) {
      if (heardRecently(first, firstPoint)) {
        return;
      }
      struck = terrain.stateAt(cell);
    }
    if (second != null) {
      if (heardRecently(second, secondPoint)) {
        return;
      }
      // When both pods are present, the second pod's block wins.
      struck = terrain.stateAt(cell);
    }
    if (first != null) {
      Pose placed = first.pose();
      // Moves the first pod's local point into world space; with no first pod the point is used as
      // reported.
      placed.rotation().transform(firstPoint).add(placed.position());
    }
    play(struck, firstPoint);
  }

  private void playOne(Vector3d where, SoundEvent sound, double lowestPitch) {
    world.playSound(null, where.x, where.y, where.z, sound, SoundSource.BLOCKS, VOLUME,
        (float) (lowestPitch + Math.random() * 0.4));
  }
}
