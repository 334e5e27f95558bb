/*
 * Client-side pod that draws a smoothed pose fed from server reports. Server packets reach
 * `arrive`, `takeReport`, `splitFrom` and `stopFromServer`, which all feed a `PoseReplay`. Each
 * `tick` saves the previous pose, advances the replay to the grid clock's replay tick, copies the
 * shown pose into `pose()`, and refits the bounds. Rendering calls `drawnPose`, which blends
 * `lastPose()` toward `pose()` by the partial tick, with an optional bank, and caches the result
 * per partial tick. `enclosingBox` returns a swept box covering both the previous and the current
 * box, so culling keeps a pod that moved during the tick.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.client.PoseReplay;
import dev.samp.sampphysics.client.ServerClock;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.zone.ClientZone;
import dev.samp.sampphysics.zone.Zone;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** A pod as a client draws it: bounds for culling, and a pose moved toward the latest from the server. */
public class DrawnPod extends Pod implements ClientPod {
    /**
     * Both current and previous server poses are read from this replay in `tick` and `catchUp`.
     */
    private final PoseReplay replay;
    /**
     * Reused output of `blend`; `drawnPose` returns this same object each call, so callers must
     * copy it if they keep it.
     */
    private final Pose drawn = new Pose();
    /**
     * Union of last tick's box and this tick's box.
     */
    private final Bounds swept = new Bounds();
    private final SkyShade shade = new SkyShade(this);
    /**
     * Partial tick that `drawn` was last blended for; -1 forces the next `drawnPose` call to blend
     * again.
     */
    private float drawnAt = -1;
    private boolean complete;

    public DrawnPod(final Level level, final UUID id, final int zoneX, final int zoneZ, final Pose spawn) {
        super(level, id, zoneX, zoneZ, spawn);
        replay = new PoseReplay(spawn);
    }


    public void arrive(
        final ServerClock clock, final int changed, final Pose before, final Pose after, final BlockBounds bounds, final @Nullable String name
    ) {
        // The pose before the change is filed one step earlier than the pose after it, so the
        // replay has two points to move between.
        replay.report(changed - 1, before);
        replay.report(changed, after);
        catchUp(clock);
        replay.seed(after, before);
        zone().setBounds(bounds);
        // `catchUpLastBounds` right after the refit makes the previous box equal the new one, so
        // the first swept box is not stretched from the all-zero starting box.
        refreshBounds();
        catchUpLastBounds();
        swept.set(placement().box());
        if (name != null) rename(name);
    }

    public void complete() {
        complete = true;
    }

    @Override public Pose drawnPose() {
        // Uses the game's current partial tick, so this matches `drawnPose(float)` for the frame
        // being drawn.
        return drawnPose(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true));
    }

    @Override public Pose drawnPose(final float partialTick) {
        // A frame calls this many times with the same partial tick; blending only when the tick
        // changes keeps one frame from recomputing the pose.
        if (drawnAt != partialTick) {
            drawnAt = partialTick;
            blend(partialTick);
        }
        return drawn;
    }

    @Override public Bounds enclosingBox() {
        return swept;
    }

    @Override public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    public boolean isComplete() {
        return complete;
    }

    public SkyShade shade() {
        return shade;
    }

    public void splitFrom(final ServerClock clock, final DrawnPod parent, final Pose at) {
        replay.adopt(parent.replay, at);
        catchUp(clock);
    }

    public void stopFromServer() {
        replay.stop();
    }

    public void takeReport(final int changed, final Pose pose) {
        replay.report(changed, pose);
    }

    @Override public void tick() {
        // The pose is saved before the replay changes it, so `lastPose()` holds the previous
        // tick's pose for blending.
        rememberPose();
        super.tick();
        // The pose is about to change, so the cached blend must be dropped even if the next
        // frame's partial tick matches the old one.
        drawnAt = -1;
        replay.advance(PodGrid.forLevel(getLevel()).clock().replayTick());
        pose().set(replay.shown());
        // `refreshBounds` moves the old box into `boxBefore` before refitting, which the sweep
        // below relies on.
        refreshBounds();
        final Bounds before = placement().boxBefore();
        // A previous box with zero min and max X is taken as the unset box from construction, so
        // only the current box is used.
        if (before.minX == 0 && before.maxX == 0) swept.set(placement().box());
        else swept.set(before).include(placement().box());
        shade.update();
    }

    @Override public String toString() {
        return "ClientPod" + super.toString();
    }

    @Override public ClientZone zone() {
        return (ClientZone) super.zone();
    }

    @Override protected Zone makeZone(final PodGrid grid, final int zoneX, final int zoneZ) {
        return new ClientZone(grid, zoneX, zoneZ, grid.getZoneBits(), this);
    }

    private void blend(final float partialTick) {
        // Starts from last tick's pose and moves position, rotation and pivot toward the current
        // pose; partial tick 0 gives the old pose, 1 the new one.
        final Pose out = drawn.set(lastPose());
        final Pose goal = pose();
        out.position().lerp(goal.position(), partialTick);
        out.rotation().slerp(goal.rotation(), partialTick);
        out.pivot().lerp(goal.pivot(), partialTick);
        final float bank = EngineHooks.renderBank.apply(id());
        if (bank != 0 && zone() != null) {
            final BlockPos middle = zone().middleBlock();
            // Bank around the seat above the middle block, keeping that seat where it was
            final Vector3d seat = new Vector3d(middle.getX() + 0.5, middle.getY() + 1.0, middle.getZ() + 0.5);
            final Vector3d seatBefore = out.toWorld(new Vector3d(seat));
            // The bank turns about the pod's local Z axis, then the position shifts by however far
            // the seat moved, so the pod turns around that seat rather than its origin.
            out.rotation().rotateZ(bank);
            final Vector3d seatAfter = out.toWorld(new Vector3d(seat));
            out.position().add(seatBefore.sub(seatAfter));
        }
    }

    private void catchUp(final ServerClock clock) {
        // With the clock stopped there is no shown time to sample, so the poses set before are
        // kept.
        if (!clock.running()) return;
        replay.poseAt(clock.shownNow(), pose());
        replay.poseAt(clock.shownBefore(), lastPose());
    }
}
