package dev.samp.sampphysics.api;

import dev.samp.sampphysics.fabric.PodExtensions;
import dev.samp.sampphysics.pod.split.SplitDetector;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Listeners that can be added for pod events.
 */
public final class PodEvents {

  private PodEvents() {}

  /**
   * A listener run around each physics step.
   */
  @FunctionalInterface
  public interface Step {
    /** Runs with the solver and the step's value. */
    void step(Solver engine, double dt);
  }

  /**
   * Runs before each physics step. Listeners are only ever added here, never removed.
   */
  public static void beforeStep(Step listener) {
    PodExtensions.BEFORE_STEP.add(listener);
  }

  /** Runs after each physics step. */
  public static void afterStep(Step listener) {
    PodExtensions.AFTER_STEP.add(listener);
  }

  /**
   * A listener told when blocks split apart.
   */
  @FunctionalInterface
  public interface Split {
    /** @param was the bounds of the blocks before the split */
    void split(Level level, BoundingBox was, Collection<BlockPos> parts);
  }

  public static void onSplit(Split listener) {
    // Wraps the listener so it receives only the bounding box of the split source.
    SplitDetector.listen((level, was, parts) -> listener.split(level, was.boundingBox(), parts));
  }

  /**
   * A listener told when blocks are assembled and moved.
   */
  public interface BlockMoves {

    /**
     * Before blocks are assembled into a pod.
     */
    default void beforeAssemble(ServerLevel level, Iterable<BlockPos> places) {}

    /**
     * Before blocks move.
     */
    default void moving(ServerLevel from, BlockMove move, Iterable<BlockPos> origins) {}

    /**
     * After blocks have moved.
     */
    default void moved(ServerLevel from, BlockMove move, Iterable<BlockPos> origins) {}
  }

  public static void onBlockMoves(BlockMoves listener) {
    // Each listener is called around assembly and moves; see BlockMoves for when.
    PodExtensions.BLOCK_MOVES.add(listener);
  }

  /**
   * A listener that can extend the group of pods loaded together.
   */
  @FunctionalInterface
  public interface LoadGroup {
    /** @param group the pods loaded together */
    void extend(Collection<ServerPod> group);
  }

  public static void onLoadGroup(LoadGroup listener) {
    PodExtensions.LOAD_GROUPS.add(listener);
  }

  // a filter that lets an entity ignore collisions with a pod
  public static void onCollision(CollisionFilter filter) {
    // Every filter added is kept. One returning true lets the entity ignore that pod.
    PodExtensions.COLLISION_FILTERS.add(filter);
  }

  @FunctionalInterface
  public interface CollisionFilter {
    /**
     * True makes the entity ignore collisions with this pod.
     */
    boolean ignores(Entity entity, Pod pod);
  }

  /**
   * A listener told when a pod is shown to a player.
   */
  @FunctionalInterface
  public interface Shown {
    /** @param player the player the pod is shown to */
    void shown(ServerPlayer player, ServerPod pod);
  }

  public static void onShown(Shown listener) {
    PodExtensions.SHOWN.add(listener);
  }
}
