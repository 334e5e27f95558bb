package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.geometry.BodyMaths;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.ScratchVectors;
import dev.samp.sampphysics.geometry.TurnedBox;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.PodEntities;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.riders.RiderHolder;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Resolves entity movement against the {@link dev.samp.sampphysics.pod.Pod pods} around it.
 */
public final class PodCollisions {
  /** One sweep per thread; a nested call while it is busy gets a fresh one. */
  private static final ThreadLocal<RiderSweep> SWEEPS = ThreadLocal.withInitial(RiderSweep::new);

  private PodCollisions() {}

  /**
   * Moves an entity against the pods around it.
   *
   * @param motion        the entity's own motion.
   * @param carriedMotion the motion it gets from the pod carrying it.
   * @param scratch       the scratch vectors the sweep works in.
   * @return the outcome of the move.
   */
  public static CollisionOutcome collide(Entity entity, Vec3 motion, Vec3 carriedMotion, ScratchVectors scratch) {
    // For riders this is the same object on every call, reset first; anything kept from the last
    // call is overwritten.
    CollisionOutcome outcome = outcomeOf(entity);
    // Entities with no rider state move by their own motion, unchanged, with every other field
    // left empty.
    if (!(entity instanceof RiderHolder)) {
      outcome.moveBy = motion;
      return outcome;
    }

    // players are not swept; their motion is kept and they only count as standing on their footing pod
    if (entity instanceof ServerPlayer) {
      outcome.moveBy = motion;
      Pod standing = Rider.of(entity).footing();
      if (standing != null) {
        entity.setOnGround(true);
        outcome.verticalCollisionBelow = true;
        outcome.verticalCollision = true;
        outcome.carriedBy = standing;
        // drop downward velocity while standing on a pod
        if (entity.getDeltaMovement().y < 0.0) {
          entity.setDeltaMovement(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        }
      }
      return outcome;
    }

    // a rider still placed inside its carrier's zone is moved out of it
    Pod carrier = Rider.of(entity).footing();
    // Done before the sweep so it starts outside the zone; the carrier is still handed to the
    // sweep.
    if (carrier != null && PodEntities.canMoveOut(entity)
        && carrier.zone().contains(entity.position())) {
      PodEntities.moveOutOf(carrier, entity);
    }
    RiderSweep sweep = SWEEPS.get();
    // A collide call made while this thread's sweep is running gets its own sweep, so the outer
    // sweep's state is not overwritten.
    return (sweep.isBusy() ? new RiderSweep() : sweep)
        .run(entity, motion, carriedMotion, scratch, outcome, carrier);
  }

  /**
   * The yaw of the carrier's rotation left over after rounding it to the nearest grid turn.
   */
  public static double hitBoxYaw(Pose carrierPose) {
    // Allocates two scratch objects per call; hot paths can pass their own to the overload below.
    return hitBoxYaw(carrierPose, new Quaterniond(), new Vector3d());
  }

  /** The same, using the given scratch objects. */
  static double hitBoxYaw(Pose carrierPose, Quaterniond offGrid, Vector3d axis) {
    Quaterniondc turn = carrierPose.rotation();
    // The rounded rotation goes into offGrid, then turn divided by it replaces it: what rounding
    // left over.
    BodyMaths.roundToGrid(turn, BodyMaths.GridTurns.REAL, offGrid);
    turn.div(offGrid, offGrid);
    // Only the twist about UP survives; other axes of the residual are dropped.
    double spin = TurnedBox.UP.dot(axis.set(offGrid.x(), offGrid.y(), offGrid.z()));
    // In radians. For a residual of 10 degrees about UP, w = cos 5° and spin = sin 5°, giving 2 ×
    // 5° = 10°, about 0.1745.
    return -2.0 * Math.atan2(-spin, offGrid.w());
  }

  /**
   * The entity's kept outcome, reset, or a fresh one if the entity keeps none.
   */
  private static CollisionOutcome outcomeOf(Entity entity) {
    // Only RiderHolder entities keep an outcome; if collision() is null, a fresh throwaway one is
    // used.
    CollisionOutcome kept = entity instanceof RiderHolder ? Rider.of(entity).collision() : null;
    if (kept == null) {
      return new CollisionOutcome();
    }
    kept.reset();
    return kept;
  }

  /** Reused by the same rider across successive game steps. */
  public static class CollisionOutcome {
    /** The pod that carried the rider before the move. */
    public Pod carriedByBefore;

    /** The velocity before the hit. */
    public Vec3 velocityBeforeHit;

    /** Whether it hit the side of a pod. */
    public boolean hitPodSide;

    public boolean horizontalCollision;

    public boolean verticalCollision;

    /** Whether the vertical collision came from below. */
    public boolean verticalCollisionBelow;

    public boolean minorHorizontalCollision;

    /** The motion it rode along with. */
    public Vec3 rideMotion;

    /** How far to move it. */
    public Vec3 moveBy;

    /** The pod carrying the rider. */
    public Pod carriedBy;

    /** The pods it touched, with the first contact with each. */
    public Map<Pod, FirstContact> firstContacts;
    // first contact per pod touched this step
    private final Map<Pod, FirstContact> touched;
    // reusable contacts, the first "used" of them in use
    private final List<FirstContact> spare;
    private int used;

    public CollisionOutcome() {
      // Lookups scan linearly, so their cost grows with the number of pods touched in one step.
      touched = new Object2ObjectArrayMap<>();
      spare = new ObjectArrayList<>();
    }

    /** Records the first contact with one pod; later contacts with the same pod are ignored. */
    void firstTouch(Pod pod, Pose stepPose, Vector3dc middle, Vector3dc push,
        boolean side, boolean springy, BlockState hit) {
      if (touched.containsKey(pod)) {
        return;
      }
      // The pool grows only when every spare is in use and never shrinks; reset hands the same
      // contacts out again.
      if (used == spare.size()) {
        spare.add(new FirstContact());
      }
      FirstContact contact = spare.get(used++);
      contact.set(stepPose, middle, push, side, springy, hit);
      touched.put(pod, contact);
    }

    /** Exposes the recorded contacts, valid until the next reset. */
    void hand() {
      // Hands out the live map, not a copy: the next reset clears it and rewrites its contacts.
      firstContacts = touched;
    }

    /** Clears every value. */
    void reset() {
      carriedByBefore = null;
      velocityBeforeHit = null;
      hitPodSide = false;
      horizontalCollision = false;
      verticalCollision = false;
      verticalCollisionBelow = false;
      minorHorizontalCollision = false;
      rideMotion = null;
      moveBy = null;
      carriedBy = null;
      firstContacts = null;
      touched.clear();
      // Contacts are not cleared; firstTouch overwrites each one before it is put back in the map.
      used = 0;
    }
  }

  /** How a rider first met one pod. */
  public static final class FirstContact {
    /** The contact point, in the pod's zone. */
    private final Vector3d localHitSpot;
    /** The normalized push direction, in world space. */
    private final Vector3d directionInWorld;
    private boolean fromSide;
    private boolean bounces;
    /** The block that was hit. */
    private BlockState block;

    public FirstContact() {
      localHitSpot = new Vector3d();
      directionInWorld = new Vector3d();
    }

    /** The block that was hit. */
    public BlockState block() {
      return block;
    }

    /** Whether the contact bounces. */
    public boolean bounces() {
      return bounces;
    }

    /** The normalized push direction, in world space. */
    public Vector3dc directionInWorld() {
      return directionInWorld;
    }

    /** Whether the contact was from the side. */
    public boolean fromSide() {
      return fromSide;
    }

    /** The contact point, in the pod's zone. */
    public Vector3dc localHitSpot() {
      return localHitSpot;
    }

    void set(Pose stepPose, Vector3dc middle, Vector3dc push, boolean side, boolean springy,
        BlockState hit) {
      // middle is copied before toZone works on it, so the caller's vector is left as it was.
      stepPose.toZone(localHitSpot.set(middle));
      // The stored direction has length one, whatever the size of the push.
      directionInWorld.set(push).normalize();
      fromSide = side;
      bounces = springy;
      block = hit;
    }
  }
}
