package dev.samp.sampphysics.anchor;

import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.save.WorldMarker;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Where a player comes back after logging out: the anchor id stored with the player is
 * used to place them again when they join.
 * While the world is marked as older, the stored id is only held and written back unchanged.
 */
public final class LoginPoints {

  private static final String KEY = "LoginPoint";

  private static final double STAND_ABOVE_ANCHOR = 0.2;

  /**
   * Keyed by player id, holding the anchor id read on join. Entries are only added while the world
   * is marked older, so remember() can write them back unchanged.
   */
  private static final Map<UUID, UUID> HELD_FOR_UPGRADER = new ConcurrentHashMap<>();

  private LoginPoints() {}

  // forgets what was held for the upgrader
  public static void forgetHeld() {
    // After clearing, a player who joined while the world was older writes no anchor on the next
    // save.
    HELD_FOR_UPGRADER.clear();
  }

  /*
   * Decides where the player enters the level on joining.
   *
   * Returns the saved position when there is no stored anchor or it cannot be taken out;
   * otherwise the anchor's position. When the anchor lies on a pod, the rider waits for
   * that pod at the point on it.
   */
  public static Vec3 placeOnArrival(ServerPlayer player, Optional<ValueInput> saved,
                                    Vec3 savedPosition) {
    // Empty when there is no saved data or it has no anchor key.
    Optional<UUID> id = saved.flatMap(input -> input.read(KEY, UUIDUtil.CODEC));
    if (id.isEmpty()) return savedPosition;
    if (WorldMarker.isOlder()) {
      // older world: keep the anchor id so it is written back unchanged
      HELD_FOR_UPGRADER.put(player.getUUID(), id.get());
      return savedPosition;
    }

    // takeOut(...) returns null when there is no such anchor
    Anchors.LoginSpot point = Anchors.of(player.level()).takeOut(id.get(), true);
    // No anchor under that id: fall back to the saved position.
    if (point == null) return savedPosition;

    // the anchor lies on a pod: the rider waits for that pod, standing just above the point
    if (point.podKey() != null) {
      Rider.of(player).waitFor(point.podKey(), point.pointOnPod().add(0, STAND_ABOVE_ANCHOR, 0));
    }
    return Vectors.toMinecraft(point.position());
  }

  // writes the player's anchor id on save
  public static void remember(ServerPlayer player, ValueOutput output) {
    if (WorldMarker.isOlder()) {
      // Only players who joined with an anchor id while the world was older have an entry. Others
      // save no anchor.
      UUID held = HELD_FOR_UPGRADER.get(player.getUUID());
      if (held != null) output.store(KEY, UUIDUtil.CODEC, held);
      return;
    }
    // passengers get no anchor
    if (player.isPassenger()) return;
    // A null id means no anchor was placed, so the key is left out of the save.
    UUID anchorId = Anchors.of(player.level()).placeFor(player);
    if (anchorId != null) output.store(KEY, UUIDUtil.CODEC, anchorId);
  }
}
