package dev.samp.sampphysics.api;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hooks the engine fills in; until then each holds a default that does nothing.
 */
public final class EngineHooks {

  private EngineHooks() {}

  // where an entity sees from when seated
  @FunctionalInterface
  public interface SeatEye {
    // null to keep the normal eye position
    @Nullable Vec3 apply(Entity player, float frame, double standing);
  }

  /**
   * Volatile so a hook set on one thread is seen by others. The default returns null, which keeps
   * the normal eye.
   */
  public static volatile SeatEye seatEye = (player, frame, standing) -> null;

  // effect shown when a block breaks at a render position
  @FunctionalInterface
  public interface BreakEffect {
    void accept(Level level, BlockState shown, Vec3 at);
  }

  /**
   * The default shows no effect.
   */
  public static volatile BreakEffect breakEffect = (level, shown, at) -> {};

  /** The bank angle used when drawing a pod; 0 by default. */
  @FunctionalInterface
  public interface RenderBank {
    float apply(UUID pod);
  }

  /**
   * Every pod is drawn unbanked until this is replaced.
   */
  public static volatile RenderBank renderBank = pod -> 0f;

  /** A one-line status of the physics engine. */
  public static volatile String physicsStatus = "not loaded yet";

  /**
   * The default reports no issues, as empty text.
   */
  public static volatile Supplier<String> issues = () -> "";
}
