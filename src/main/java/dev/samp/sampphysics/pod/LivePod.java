/*
 * Server-side pod that ties a grid pod to a physics body, a client audience and split detection.
 * The constructor takes a body slot from the level's `PodPhysics`, so it must be built in a level
 * that has one. Weight, inertia, centre of mass, queued forces and measured velocity all go
 * through `PodBody`, and name changes go out to the audience. Each `tick` refits the world box,
 * marks the pod for removal once the box leaves the configured height limits, and otherwise runs
 * split detection when splitting is allowed. Removal happens only by marking, both here, in
 * `remove()` and when the zone's bounds become empty.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.api.ForceChannel;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.Audience;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.net.ToClient;
import dev.samp.sampphysics.net.Wire;
import dev.samp.sampphysics.physics.Motion;
import dev.samp.sampphysics.physics.PhysicsBody;
import dev.samp.sampphysics.pod.split.SplitDetector;
import dev.samp.sampphysics.pod.weight.PodWeight;
import dev.samp.sampphysics.zone.ServerZone;
import dev.samp.sampphysics.zone.Zone;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A pod on the server, with a physics body, an audience of clients and split detection. */
public class LivePod extends Pod implements PhysicsBody, ServerPod {
    /**
     * Clients that receive packets about this pod, such as renames.
     */
    private final Audience audience;
    private final SplitDetector splits;
    private final PodBody body;
    /**
     * Free data that other code can attach to the pod; nothing in this class reads it.
     */
    private @Nullable CompoundTag modData;

    public LivePod(final ServerLevel level, final UUID id, final int zoneX, final int zoneZ, final Pose spawn) {
        super(level, id, zoneX, zoneZ, spawn);
        audience = new Audience(level);
        splits = new SplitDetector(this);
        final PodPhysics physics = PodPhysics.get(level);
        assert physics != null;
        // The slot is taken once here and stays with the body for the pod's life.
        body = new PodBody(this, physics.newSlot());
    }

    public Audience audience() {
        return audience;
    }

    public PodBody body() {
        return body;
    }

    @Override public int bodySlot() {
        return body.slot();
    }

    @Override public @Nullable Vector3dc centreOfMass() {
        final Vector3dc centre = body.weight().centre();
        // Null until the weight has a centre; otherwise a copy, so callers cannot move the
        // weight's own centre.
        return centre == null ? null : new Vector3d(centre);
    }

    @Override public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override public Matrix3dc inertia() {
        return body.weight().spread();
    }

    @Override public boolean isGone() {
        return isRemoved();
    }

    @Override public double kilograms() {
        return body.weight().kilograms();
    }

    @Override public Vector3dc measuredVelocity() {
        return body.measuredVelocity();
    }

    /**
     * Returns the stored tag itself, not a copy.
     */
    @Override public @Nullable CompoundTag modData() {
        return modData;
    }

    public Motion motion() {
        return body.motion();
    }

    @Override public void queuePush(final ForceChannel channel, final Vector3dc force) {
        body.queue(channel, force);
    }

    @Override public void queuePushAt(final ForceChannel channel, final Vector3dc offset, final Vector3dc force) {
        body.queueAt(channel, offset, force);
    }

    @Override public void queueTwist(final ForceChannel channel, final Vector3dc torque) {
        body.queueTwist(channel, torque);
    }

    @Override public void refreshBox() {
        refreshBounds();
        catchUpLastBounds();
    }

    @Override public void remove() {
        markForRemoval();
    }

    @Override public void rename(final @Nullable String to) {
        // The packet goes out only on a real change, and before `super.rename`, because the check
        // compares against the old name.
        if (!Objects.equals(to, name()))
            audience.send(Wire.packet(new ToClient.PodRenamed(id(), to)));
        super.rename(to);
    }

    @Override public void reweigh(final float carried) {
        // Does nothing until the body's weight has been counted.
        body.followWeight(carried);
    }

    @Override public void setModData(final CompoundTag to) {
        modData = to;
    }

    @Override public void setPose(final PodPose to) {
        final Pose pose = pose();
        // Writes into the pose in place and leaves `lastPose()` alone; call `snapLastPose` after a
        // jump so no blend runs across it.
        pose.pivot().set(to.pivot());
        pose.rotation().set(to.rotation());
        pose.position().set(to.position());
    }

    @Override public void snapLastPose() {
        rememberPose();
    }

    @Override public @Nullable UUID splitFrom() {
        return splits.parent();
    }

    public SplitDetector splits() {
        return splits;
    }

    @Override public void tick() {
        super.tick();
        // The box is refit after the zone ticks, so the height check below sees this tick's
        // blocks.
        refreshBounds();
        final Bounds box = enclosingBox();
        // Checks the box's whole height against both limits; for example a box with minY below the
        // lowest allowed value is removed even when its top is still in range.
        if (!isRemoved() && (box.minY < EngineOptions.LOWEST_ALLOWED_Y.getAsDouble()
            || box.maxY > EngineOptions.HIGHEST_ALLOWED_Y.getAsDouble())) {
            Engine.LOGGER.info("Removing pod {}, it went too far up or down", this);
            markForRemoval();
        } else if (EngineOptions.ALLOW_SPLITTING.getAsBoolean()) splits.tick();
    }

    @Override public String toString() {
        return "ServerPod" + super.toString();
    }

    @Override public PodWeight weights() {
        return body.weight();
    }

    @Override public ServerZone zone() {
        return (ServerZone) super.zone();
    }

    @Override public void zoneResized() {
        final BlockBounds bounds = zone().getBoundingBox();
        // A zone with no blocks left leaves nothing to simulate, so the pod is marked for removal.
        if (bounds == BlockBounds.NONE || bounds.volume() <= 0) markForRemoval();
    }

    @Override protected Zone makeZone(final PodGrid grid, final int zoneX, final int zoneZ) {
        return new ServerZone(grid, zoneX, zoneZ, grid.getZoneBits(), this);
    }
}
