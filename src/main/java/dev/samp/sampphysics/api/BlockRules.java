package dev.samp.sampphysics.api;

import dev.samp.sampphysics.physics.blocks.BlockData;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Sets the physics values of a kind of block from code.
 */
public final class BlockRules {

  private BlockRules() {}

  /** Sets one number value of this kind of block; throws when the value is not a number
   * or the amount is out of its range. */
  public static void set(Block block, Value value, double amount) {
    // SHATTERS and FLOATS_AS have NaN bounds, so they fail here and have their own setters.
    if (!value.isNumber()) {
      throw new IllegalArgumentException(value.key() + " is not a number, use setShatters or setFloatsAs");
    }
    // allows() also rejects NaN and infinities. For example, WEIGHT 10001 or NaN throws.
    if (!value.allows(amount)) {
      throw new IllegalArgumentException(
          value.key() + " must be from " + value.lowest() + " to " + value.highest()
              + ", not " + amount);
    }
    BlockData.setFromCode(BuiltInRegistries.BLOCK.getKey(block), value, amount);
  }

  // the material these blocks float as, and the share of it
  public static void setFloatsAs(Block block, Identifier material, double share) {
    // The share is checked before either write, so a bad share changes neither value.
    if (!Value.FLOAT_SHARE.allows(share)) {
      throw new IllegalArgumentException("float_share must be from 0 to 1, not " + share);
    }
    Identifier id = BuiltInRegistries.BLOCK.getKey(block);
    // Material and share are written as two separate values.
    BlockData.setFromCode(id, Value.FLOATS_AS, material);
    BlockData.setFromCode(id, Value.FLOAT_SHARE, share);
  }

  // whether this kind of block shatters
  public static void setShatters(Block block, boolean shatters) {
    BlockData.setFromCode(BuiltInRegistries.BLOCK.getKey(block), Value.SHATTERS, shatters);
  }

  // adds a floating material under the given id
  public static void addFloatingMaterial(Identifier id, FloatingMaterial material) {
    BlockData.addMaterialFromCode(id, material);
  }


  /**
   * The values a block carries and, for the number values, the range each is held to.
   */
  public enum Value {

    /** How heavy it is. Range 0 to 10000. */
    WEIGHT(0, 10000),

    /** Range 0.01 to 1. */
    FILL(0.01, 1),

    /** How springy it is. Range 0 to 1. */
    BOUNCE(0, 1),

    /** Range 0 to 10. */
    GRIP(0, 10),

    /** Whether it shatters; not a number. */
    SHATTERS(Double.NaN, Double.NaN),

    /** The material this block floats as; not a number. */
    FLOATS_AS(Double.NaN, Double.NaN),

    /** The share for FLOATS_AS. Range 0 to 1. */
    FLOAT_SHARE(0, 1);

    private final double lowest;
    private final double highest;

    /**
     * NaN bounds mark a value that is not a number. isNumber() tests only the lowest bound.
     */
    Value(double lowest, double highest) {
      this.lowest = lowest;
      this.highest = highest;
    }

    /** Whether this is a number value and the amount is finite and within its range. */
    public boolean allows(double amount) {
      // Both ends are inclusive. FILL allows 0.01 and 1 but rejects 0.
      return isNumber() && Double.isFinite(amount) && amount >= lowest && amount <= highest;
    }

    public double lowest() {
      return lowest;
    }

    public double highest() {
      return highest;
    }

    /** Whether this value has a number range. */
    public boolean isNumber() {
      return !Double.isNaN(lowest);
    }

    public String key() {
      // For example, FLOAT_SHARE gives "float_share", the key used in error messages.
      return name().toLowerCase(Locale.ROOT);
    }
  }
}
