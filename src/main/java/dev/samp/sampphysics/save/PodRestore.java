package dev.samp.sampphysics.save;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.kit.Diag;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.zone.ZoneRecord;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Puts a pod that was read from its file back into the live world.
 *
 * <p>It claims the pod's old zone, refills the zone's blocks and block entities, and starts
 * the pod moving again from its saved pose and speed.
 *
 * <p>If the old zone is taken by another pod, the pod is moved into a free zone and its
 * pivot and block entity coordinates are moved with it, so the pod is not lost.
 */
public final class PodRestore {

    private final ServerPodGrid pods;
    private final PodRecord record;
    private final CompoundTag tag;
    private final CompoundTag zone;

    /** The saved pose, after the move to a new zone has been applied. */
    private Pose pose;

    private PodRestore(ServerLevel level, PodRecord record) {
        this.pods = PodGrid.forLevel(level);
        this.record = record;
        this.tag = record.tag();
        // This is read once. claimOtherCell edits the block entity tags inside it in place, and
        // fill() then reads the edited tags.
        this.zone = tag.getCompoundOrEmpty("zone");
    }

    /** Places and wakes the pod from its file, or null if it cannot be put back. */
    @Nullable
    public static LivePod of(ServerLevel level, PodRecord record) {
        return new PodRestore(level, record).run();
    }

    /** A pose with a broken number in it is never put in the world. */
    private static boolean broken(Vector3d v) {
        return Double.isNaN(v.x) || Double.isNaN(v.y) || Double.isNaN(v.z);
    }

    // ---- claiming the old zone ----

    /** Claims the pod's saved zone, or a free one when that is taken, or null. */
    @Nullable
    private LivePod claimCell(int cellX, int cellZ) {
        try {
            // addPodAt signals a zone that cannot be claimed by throwing IllegalArgumentException.
            return (LivePod) pods.addPodAt(record.id(), cellX, cellZ, pose);
        } catch (IllegalArgumentException taken) {
            // The zone is in use. The pod is moved to a free zone, or it is not put back.
            LivePod moved = claimOtherCell(cellX, cellZ);
            if (moved == null) {
                Engine.LOGGER.error("Could not load a pod, its zone is taken and it could not be moved, skipping it", taken);
                Diag.log("[POD] load failed, zone taken " + record.id(), taken);
            }
            return moved;
        }
    }

    /** Moves the pod to a free zone, when its old zone is taken by another pod. */
    @Nullable
    private LivePod claimOtherCell(int cellX, int cellZ) {
        // Only move when the saved cell really holds another pod and this id owns no pod yet.
        // Otherwise the failure was not a taken zone, and a duplicate id must not be placed twice.
        if (pods.cells().podAt(cellX, cellZ) == null || pods.owningPod(record.id()) != null) {
            return null;
        }
        Vector2i cell = pods.firstFreeZone();
        if (cell == null) {
            return null;
        }

        // Move the pivot and the block entity coordinates by the same shift,
        // so the pod stays coherent in the new zone.
        int cellBits = 4 + pods.getZoneBits();
        // A cell is 1 << (4 + zone bits) blocks wide. For example, with 3 zone bits, a move of two
        // cells in x shifts x by 2 << 7 = 256.
        int shiftX = (cell.x - cellX) << cellBits;
        int shiftZ = (cell.y - cellZ) << cellBits;

        CompoundTag chunks = this.zone.getCompoundOrEmpty("chunks");
        for (String key : chunks.keySet()) {
            for (Tag entity : chunks.getCompoundOrEmpty(key).getListOrEmpty("block_entities")) {
                if (entity instanceof CompoundTag blockEntity) {
                    blockEntity.putInt("x", blockEntity.getIntOr("x", 0) + shiftX);
                    blockEntity.putInt("z", blockEntity.getIntOr("z", 0) + shiftZ);
                }
            }
        }
        // The pivot is shifted before addPodAt, because the pose is handed to it. The world
        // position stays as saved, so the pod appears where it was.
        this.pose.pivot().add(shiftX, 0.0, shiftZ);

        try {
            LivePod placed = (LivePod) pods.addPodAt(record.id(), cell.x, cell.y, this.pose);
            Diag.log("[POD] recovered " + record.id() + " from taken zone "
                    + cellX + "," + cellZ + " into " + cell.x + "," + cell.y, null);
            return placed;
        } catch (IllegalArgumentException second) {
            // A second failure is not logged here. claimCell logs when this returns null.
            return null;
        }
    }

    // ---- the zone's contents ----

    /** Returns false, removing the pod, when its zone blocks cannot be put back. */
    private boolean fill(LivePod made) {
        try {
            ZoneRecord.read(made.zone(), zone);
        } catch (RuntimeException damaged) {
            // Caught broadly, and as an error. A crash inside a pod's saved block
            // entity (a modded block that throws while it loads) fails only this pod,
            // not the level.
            Engine.LOGGER.error("Could not load a pod, its saved blocks cannot be read. It is left out, its file stays on disk", damaged);
            Diag.log("[POD] load failed, damaged zone " + made.id(), damaged);
            // The pod was already added to the grid, so it is removed again. A half-filled pod is
            // never left live.
            pods.removePod(made, RemovalKind.UNLOADED);
            return false;
        }
        BlockBounds filled = made.zone().getBoundingBox();
        // A zone that read without error but holds no blocks is rejected the same way as a damaged
        // one.
        if (filled == BlockBounds.NONE || filled.volume() <= 0) {
            Engine.LOGGER.error("Could not load a pod, its zone bounds are empty: {}", filled == BlockBounds.NONE ? "EMPTY" : (Object) filled);
            Diag.log("[POD] load failed, empty zone " + made.id(), null);
            pods.removePod(made, RemovalKind.UNLOADED);
            return false;
        }
        return true;
    }

    // ---- the flow ----

    @Nullable
    private LivePod run() {
        // Its own zone, or a free one when that is taken.
        int[] cell = PodTag.cellOf(tag);
        this.pose = PodFile.pose(tag.getCompoundOrEmpty("pose"));
        // Only NaN is checked, and before any zone is claimed, so a rejected pose leaves nothing
        // to remove.
        if (broken(this.pose.position()) || broken(this.pose.pivot())) {
            Engine.LOGGER.error("Could not load a pod, its saved pose is broken: {}", this.pose);
            Diag.log("[POD] load failed, bad pose " + record.id(), null);
            return null;
        }
        LivePod made = claimCell(cell[0], cell[1]);
        if (made == null || !fill(made)) {
            return null;
        }
        wake(made);
        return made;
    }

    // ---- waking it ----

    /** Gives the fresh pod its saved pose, speed, name, mod data and bounds. */
    private void wake(LivePod made) {
        // Everything is set only after the zone is filled. The pose then moves the motion state.
        made.pose().set(this.pose);
        made.motion().moveTo(this.pose.position(), this.pose.rotation());
        made.rememberPose(); // a load is not movement
        // Speed is added after rememberPose, so the pod starts with its saved velocity from the
        // restored position.
        made.motion().addVelocity(savedSpeed("speed"), savedSpeed("spin"));
        if (tag.contains("name")) made.rename(tag.getStringOr("name", ""));

        // Mod state, put back on the pod before it moves again.
        if (tag.contains("mod_data")) made.setModData(tag.getCompoundOrEmpty("mod_data"));

        // Bounds are refreshed last, once pose and blocks are restored.
        made.refreshBounds();
        made.catchUpLastBounds();
    }

    /**
     * The saved speed under a key, scaled by the share kept on load, or zero when none was
     * saved.
     */
    private Vector3dc savedSpeed(String key) {
        // The shared zero is returned read-only. A missing key means nothing above the save
        // threshold was saved.
        if (!tag.contains(key)) return Vectors.ZERO;
        double[] v = PodTag.numbers(tag, key, 3);
        // The speed is scaled by LOAD_SPEED_KEPT. For example, with a share of 0.5, a saved (4, 0,
        // 0) becomes (2, 0, 0).
        return new Vector3d(v[0], v[1], v[2]).mul(EngineOptions.LOAD_SPEED_KEPT.getAsDouble());
    }
}
