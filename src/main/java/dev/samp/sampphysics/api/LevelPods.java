package dev.samp.sampphysics.api;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** The pods of one level. */
public interface LevelPods {

  /** Every pod of the level. */
  List<? extends Pod> all();

  /** One pod by its id; null when there is none. */
  @Nullable
  Pod byId(UUID id);

  /**
   * Whether this position lies in the space pods' zones take.
   */
  boolean isZoneSpace(BlockPos pos);
}
