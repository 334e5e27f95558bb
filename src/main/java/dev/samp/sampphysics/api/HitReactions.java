package dev.samp.sampphysics.api;

import dev.samp.sampphysics.physics.reactions.ReactionTable;

import java.util.Locale;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Registers hit reactions and attaches rules for them to kinds of blocks.
 */
public final class HitReactions {

  private HitReactions() {}

  // the kind that does nothing
  public static final Identifier NONE =
      Identifier.fromNamespaceAndPath("sampphysics", "none");

  /**
   * Attaches a hit rule to a kind of block.
   */
  public static void attach(Block block, Rule rule) {
    ReactionTable.attach(block, rule);
  }

  /** Whether a reaction is registered under this id. */
  public static boolean isRegistered(Identifier id) {
    // A null kind means nothing is registered under the id.
    return ReactionTable.kind(id) != null;
  }

  /** Registers a reaction under its id. */
  public static void register(Identifier id, HitReaction reaction) {
    ReactionTable.register(id, reaction);
  }

  /**
   * The rule for this block state, or null when it has none.
   */
  @Nullable
  public static Rule ruleOf(BlockState state) {
    return ReactionTable.ruleOf(state);
  }

  /**
   * The strength of a hit: half the reduced mass of the two times the speed squared.
   * A weight of 0 or less counts as immovable; when both are, the mass is 1.
   */
  public static double strength(double weight, double otherWeight, double speed) {
    // Reduced mass. Weights 2 and 6 give 12 / 8 = 1.5, and at speed 4 the strength is 0.5 × 1.5 ×
    // 16 = 12. With one side immovable, the other's weight is used.
    double moving = weight <= 0 && otherWeight <= 0 ? 1
        : weight <= 0 ? otherWeight
        : otherWeight <= 0 ? weight
        : weight * otherWeight / (weight + otherWeight);
    return 0.5 * moving * speed * speed;
  }

  /** Where a rule applies: to blocks in the world, on pods, or both. */
  public enum Place {
    GROUND, POD, ANY;

    /** Whether a hit with this on-pod flag falls under this place. */
    public boolean has(boolean onPod) {
      // Parsed as (this == POD) == onPod, so POD matches only hits on pods and GROUND only hits
      // off them.
      return this == ANY || this == POD == onPod;
    }

    /** This place as a lowercase word. */
    public String word() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /**
   * Which reaction a kind of block has, with the strength and speed it needs and where
   * it applies.
   */
  public record Rule(Identifier kind, double strength, double minSpeed, Place place) {

    /**
     * @param strength 0 or more
     * @param minSpeed at least {@link #SLOWEST}
     */
    public Rule(Identifier kind, double strength, double minSpeed, Place place) {
      // Written as a negation so NaN strength or speed is rejected too.
      if (!(strength >= 0 && minSpeed >= SLOWEST)) {
        throw new IllegalArgumentException(
            "A hit rule needs a strength of 0 or more and a speed of at least 0.5");
      }
      this.kind = kind;
      this.strength = strength;
      this.minSpeed = minSpeed;
      this.place = place;
    }
  }

  /** The lowest minimum speed a rule may have. */
  public static final double SLOWEST = 0.5;
}
