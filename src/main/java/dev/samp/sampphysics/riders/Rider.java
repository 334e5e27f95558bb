/*
 * Holds per-entity state for riding pods, reached through Rider.of from the entity's RiderHolder
 * hooks. It tracks the pod stood on and the last such pod by id, and a held position that can
 * glide toward a goal. It also keeps a world position lent out while the entity sits in zone
 * coordinates, and a pod being waited for with a spot to arrive at. Lookups by id go through the
 * level's pod grid, so they give null once no pod there owns the id.
 */
package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodCollisions;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.DrawnPod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.contexts.ReusedEntityCollisionContext;
import dev.samp.sampphysics.world.Where;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Rider {
    public record Arrival(UUID pod, Vector3d spot) {}

    /**
     * countWaiting compares the count before incrementing it, so it gives up on the awaited pod on
     * the 162nd call after waitFor.
     */
    private static final int GIVE_UP_WAITING_AFTER = 160;

    private final Entity entity;

    private final ReusedEntityCollisionContext context;

    private final Vector3d carried = new Vector3d();

    @Nullable private Pod footing;
    /**
     * Set by landOn but not by setFooting, so lastFooting can find the pod again by id after the
     * footing changes.
     */
    @Nullable private UUID lastFootingId;

    @Nullable private PodCollisions.CollisionOutcome collision;

    private BlockPos inBlockCell = BlockPos.ZERO;

    /** Where the entity is held, gliding toward {@link #heldGoal} over {@link #heldSteps} steps. */
    @Nullable private Vec3 held;
    @Nullable private Vec3 heldGoal;
    /**
     * Positive only while heldGoal is set, and glideTo sets that only when a held spot exists.
     */
    private int heldSteps;

    /** The world position saved while the entity is placed in zone coordinates. */
    @Nullable private Vec3 lentFrom;

    /**
     * Cleared by stopWaiting, or by countWaiting once the give-up count is passed.
     */
    @Nullable private UUID awaited;
    @Nullable private Vector3dc awaitedSpot;
    private int waited;

    @Nullable private UUID respawnAnchor;
    @Nullable private Arrival respawnArrival;

    public Rider(Entity entity) {
        this.entity = entity;
        this.context = new ReusedEntityCollisionContext(entity);
    }

    @Nullable public Arrival arrivalAfterRespawn() { return respawnArrival; }
    @Nullable public UUID awaitedPod() { return awaited; }

    /**
     * @see #awaitedPod()
     */
    @Nullable public Pod awaitedPodIfHere() {
        if (awaited == null) return null;
        PodGrid grid = PodGrid.forLevel(entity.level());
        // Null when the level has no pod grid or no pod in it owns the awaited id.
        return grid == null ? null : grid.owningPod(awaited);
    }

    @Nullable public Vector3dc awaitedSpot() { return awaitedSpot; }

    public Vector3d carriedVelocity() { return carried; }

    public Vec3 collideAsVanilla(Vec3 movement) {
        return ((RiderHolder)entity).sampphysics$collideAsVanilla(movement);
    }

    @Nullable public PodCollisions.CollisionOutcome collision() { return collision; }

    public ReusedEntityCollisionContext context() { return context; }

    public void countWaiting() {
        if (awaited != null && waited++ > GIVE_UP_WAITING_AFTER) {
            awaited = null;
            awaitedSpot = null;
        }
    }

    @Nullable public Pod footing() { return footing; }

    /**
     * The pod stood on, otherwise the one sat in
     */
    @Nullable public Pod footingOrSeat() {
        return footing != null ? footing : seat();
    }

    public void forgetLastFooting() { lastFootingId = null; }
    /**
     * A footing pod that has been removed is dropped; the last footing id stays.
     */
    public void forgetRemovedFooting() { if (footing != null && footing.isRemoved()) footing = null; }

    public void glideTo(Vec3 spot, int steps) {
        // With nothing held, or with no steps, the spot is held at once instead of glided to.
        if (held != null && steps > 0) {
            heldGoal = spot;
            heldSteps = steps;
            return;
        } 

        hold(spot);
    }

    @Nullable public Vec3 heldSpot() { return held; }

    public void hold(@Nullable Vec3 spot) {
        held = spot;
        heldGoal = null;
        // Holding, including holding null, cancels any glide in progress.
        heldSteps = 0;
    }

    public BlockPos inBlockCell() { return inBlockCell; }

    public boolean isMinorBump(Vec3 allowed) {
        return ((RiderHolder)entity).sampphysics$isMinorBump(allowed);
    }

    public void landOn(@Nullable Pod pod) {
        footing = pod;
        // Landing on null clears the footing but keeps the last footing id.
        if (pod != null) this.lastFootingId = pod.id();
    }

    @Nullable public Pod lastFooting() {
        if (lastFootingId == null) return null;

        PodGrid grid = PodGrid.forLevel(entity.level());
        return grid == null ? null : grid.owningPod(lastFootingId);
    }

    /** Moves the entity into the frame's zone coordinates until {@link #takeBackWorldSpot()} */
    public void lendZoneSpot(@Nullable Pose frame) {
        // Cleared first so that takeBackWorldSpot does nothing when no frame was given; pair each
        // lend with one take-back.
        lentFrom = null;
        if (frame != null) {
            lentFrom = entity.position();
            setPositionOnly(frame.toZone(lentFrom));
        }
    }

    public static Rider of(Entity entity) {
        return ((RiderHolder)entity).sampphysics$rider();
    }

    public void placeQuietly(Vec3 position) {
        ((RiderHolder)entity).sampphysics$placeQuietly(position);
    }

    @Nullable public UUID respawnAnchor() { return respawnAnchor; }

    /**
     * The seat is the pod Where.pod finds for the vehicle, or null when the entity rides nothing.
     */
    @Nullable public Pod seat() {
        Entity vehicle = entity.getVehicle();
        return vehicle == null ? null : Where.pod(vehicle);
    }

    public void setCollision(@Nullable PodCollisions.CollisionOutcome collision) {
        this.collision = collision;
    }

    public void setFooting(@Nullable Pod pod) { footing = pod; }

    public void setInBlockCell(BlockPos cell) { inBlockCell = cell; }

    public void setPositionOnly(Vec3 position) {
        ((RiderHolder)entity).sampphysics$setPositionOnly(position);
    }

    public void setRespawnAnchor(@Nullable UUID anchor) { respawnAnchor = anchor; }

    public void setRespawnArrival(Arrival arrival) { respawnArrival = arrival; }

    /**
     * The eye position interpolated inside the pod's zone, then placed with the pod's drawn pose
     */
    public Vec3 smoothEye(float partialTick) {
        if (footingOrSeat() instanceof DrawnPod pod) {
            double eye = entity.getEyeHeight();

            // The previous and current eye positions each go into zone coordinates with the pose
            // of their own tick. The lerp then follows the entity within the pod, and the drawn
            // pose adds the pod's own motion.
            Vector3d before = pod.lastPose().toZone(new Vector3d(entity.xo, entity.yo + eye, entity.zo));
            Vector3d now = pod.pose().toZone(new Vector3d(entity.getX(), entity.getY() + eye, entity.getZ()));

            Vector3d seen = pod.drawnPose(partialTick).toWorld(before.lerp(now, partialTick));

            return new Vec3(seen.x, seen.y, seen.z);
        }

        // Entities not on or in a drawn pod use the entity's usual eye position.
        return entity.getEyePosition(partialTick);
    }

    /**
     * Moves the held spot one step toward its goal
     * @see #hold
     * @see #glideTo
     */
    @Nullable public Vec3 stepHeld() {
        if (heldSteps > 0 && heldGoal != null) {
            // The fraction is 1 over the remaining steps, so the goal is reached exactly: going
            // from 0 to 10 in 4 steps gives 2.5, 5, 7.5 and 10.
            held = held.lerp(heldGoal, 1 / (double)heldSteps);
            heldSteps--;
        }

        return held;
    }

    /**
     * @see #awaitedSpot()
     */
    public void stepOntoAwaited() {
        Pod pod = awaitedPodIfHere();
        if (pod == null) return;

        // The awaited spot is in the pod's zone and is placed with its last pose; the wait itself
        // is not cleared here.
        Vector3d arrival = pod.lastPose().toWorld(new Vector3d(awaitedSpot));
        this.entity.setPos(arrival.x, arrival.y, arrival.z);
        landOn(pod);

        // The carried velocity is zeroed on arrival.
        carried.zero();
    }

    public void stopWaiting() {
        awaited = null;
        awaitedSpot = null;
        waited = 0;
    }

    public void takeBackWorldSpot() {
        if (lentFrom != null) {
            setPositionOnly(lentFrom);
            lentFrom = null;
        }
    }

    public void touchedBlock(BlockState state) {
        ((RiderHolder)entity).sampphysics$touchedBlock(state);
    }

    public void waitFor(UUID pod, Vector3dc spot) {
        awaited = pod;
        awaitedSpot = spot;
        waited = 0;

        // land on the pod right away if it's already here
        Pod here = awaitedPodIfHere();
        if (here != null) landOn(here);
    }
}
