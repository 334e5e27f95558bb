/*
 * Keeps the server's pods in a grid and mirrors every pod that joins or leaves into the physics
 * solver, the client sync, the anchors and any registered watchers. It also tracks, per pod id,
 * the set of reasons that keep that pod loaded, and hands those ids to the parking store so they
 * can be brought back. Callers must run wire() before any pod joins, because joined() and ticked()
 * use the physics and sync objects it creates. They must also run initialize() before the first
 * tick, because tick() uses the parking store and the on-disk kept reasons. The first tick brings
 * kept pods back, and close() unloads every pod before closing the physics scene.
 */
package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.anchor.Anchors;
import dev.samp.sampphysics.api.PodPose;
import dev.samp.sampphysics.api.PodWatcher;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.api.ServerPods;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.kit.Diag;
import dev.samp.sampphysics.parked.KeptReason;
import dev.samp.sampphysics.parked.ParkedPods;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.LoadGroup;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.save.WorldMarker;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public class ServerPodGrid extends PodGrid implements ServerPods {
    // which pods are kept loaded, and why
    private final Object2ObjectMap<UUID, ObjectSet<KeptReason>> kept = new Object2ObjectOpenHashMap<>();

    /**
     * Called in registration order for each add, remove and tick; a watcher registered twice is
     * called twice.
     */
    private final List<PodWatcher> watchers = new ObjectArrayList<>();
    /**
     * Stays null until wire() runs, and so does sync.
     */
    private PodPhysics physics;
    private PodSync sync;
    /**
     * Set by initialize(); tick() and afterLeaving() use it without a null check.
     */
    private ParkedPods parking;
    // whether the kept pods were already brought back
    private boolean keptWoken;

    public ServerPodGrid(
        final Level level,
        final int sideBits,
        final int zoneBits,
        final int cornerX,
        final int cornerZ
    ) {
        super(level, sideBits, zoneBits, cornerX, cornerZ);
    }

    /**
     * The reason set is made on first use; returns false when this pod already has this reason.
     */
    public boolean addKept(final LivePod pod, final KeptReason reason) {
        return this.kept.computeIfAbsent(pod.id(), unused -> new ObjectArraySet<>()).add(reason);
    }

    /**
     * refuses new pods in an older world, an upgrade has to run there first
     * @throws IllegalStateException when the SampPhysics World Upgrader has not run yet
     */
    @Override
    public Pod addNewPod(final Pose startPose) {
        if (WorldMarker.isOlder()) {
            throw new IllegalStateException(
                "This world waits for the SampPhysics World Upgrader, no new pods can be made until it has run"
            );
        }

        return super.addNewPod(startPose);
    }

    @Override
    public List<LivePod> all() {
        return this.allPods();
    }

    @Override
    public List<LivePod> allPods() {
        // The cast assumes every pod in the grid is a LivePod, which is what make() below creates.
        return (List<LivePod>)super.allPods();
    }

    @Override
    public LivePod byId(final UUID id) {
        return (LivePod)this.owningPod(id);
    }

    /**
     * Removing pods as UNLOADED keeps their kept reasons and parked data, and the pods leave while
     * the physics scene is still open.
     */
    public void close() {
        // unload every pod before the physics scene closes
        this.unloadEverything();
        if (this.physics != null) {
            this.physics.scene().close();
        }
    }

    /**
     * @param startPose where the pod starts
     * @return the new pod
     */
    @Override
    public LivePod create(final PodPose startPose) {
        // a pose of another type is copied into a Pose of our own
        final Pose own = startPose instanceof final Pose given ? given : new Pose();

        // True only when the caller passed some other PodPose type; position, rotation and pivot
        // are then copied into the fresh Pose.
        if (own != startPose) {
            own.position().set(startPose.position());
            own.rotation().set(startPose.rotation());
            own.pivot().set(startPose.pivot());
        }

        // Going through addNewPod means API callers also get the older-world check.
        return (LivePod)this.addNewPod(own);
    }

    @Override
    public void discard(final ServerPod pod) {
        this.removePod((LivePod)pod, RemovalKind.REMOVED);
    }

    /**
     * Expands each kept id to its whole load group and skips ids with no loaded pod; the set lists
     * a shared group once. For example, if kept A and B are both in group {A,B,C}, A adds all
     * three, B is skipped, and three pods are returned.
     */
    public Collection<LivePod> forceLoadedPods() {
        if (this.kept.isEmpty()) {
            // An immutable empty list, so callers must not add to the result.
            return List.of();
        }

        final ObjectOpenHashSet<LivePod> keptGroups = new ObjectOpenHashSet<>();

        for (final UUID keptId : this.kept.keySet()) {
            final LivePod pod = this.byId(keptId);

            if (pod != null && !keptGroups.contains(pod)) {
                // a kept pod brings its whole load group with it
                keptGroups.addAll(LoadGroup.of(pod));
            }
        }

        return keptGroups;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel)super.getLevel();
    }

    public ParkedPods getParking() {
        return this.parking;
    }

    /**
     * A failed zone reservation is only logged, so the kept reasons below are still read from
     * disk.
     */
    public void initialize() {
        this.parking = new ParkedPods(this.getLevel(), this);

        try {
            this.parking.reserveZones(this.cells());
        } catch (final Throwable t) {
            Diag.log("[POD] zone reserve failed", t);
        }

        for (final Map.Entry<UUID, List<KeptReason>> onDisk : this.parking.keptOnDisk().entrySet()) {
            // put replaces any reasons already held for the id with the ones stored on disk.
            this.kept.put(onDisk.getKey(), new ObjectArraySet<>(onDisk.getValue()));
        }
    }

    public boolean isKept(final UUID id, final KeptReason reason) {
        final ObjectSet<KeptReason> reasons = this.kept.get(id);

        return reasons != null && reasons.contains(reason);
    }

    /**
     * Only BY_COMMAND is added or removed, so a pod kept for another reason stays kept after
     * keepLoaded(pod, false).
     */
    @Override
    public boolean keepLoaded(final ServerPod pod, final boolean kept) {
        return kept
            ? this.addKept((LivePod)pod, KeptReason.BY_COMMAND)
            : this.removeKept((LivePod)pod, KeptReason.BY_COMMAND);
    }

    @Override
    public Collection<LivePod> keptLoaded() {
        return this.forceLoadedPods();
    }

    @Override
    public boolean keptLoadedOnSave(final ServerPod pod) {
        // Only the BY_COMMAND reason counts here; other reasons are not reported.
        return this.isKept(pod.id(), KeptReason.BY_COMMAND);
    }

    public List<KeptReason> keptReasonsOf(final UUID id) {
        final ObjectSet<KeptReason> reasons = this.kept.get(id);

        // Returns a snapshot, so later changes to the reasons do not show in the returned list.
        return reasons == null ? List.of() : List.copyOf(reasons);
    }

    public PodPhysics podPhysics() {
        // The assert only runs with assertions on; otherwise this returns null before wire() has
        // run.
        assert this.physics != null;

        return this.physics;
    }

    /**
     * Returns false when the id has no reasons or lacks this one. For example, with {BY_COMMAND},
     * removing BY_COMMAND empties the set, drops the map entry, and returns true.
     */
    public boolean removeKept(final LivePod pod, final KeptReason reason) {
        final ObjectSet<KeptReason> reasons = this.kept.get(pod.id());
        if (reasons == null) {
            return false;
        }
        final boolean removed = reasons.remove(reason);
        // Dropping empty sets keeps containsKey and isEmpty on kept meaning that at least one
        // reason exists.
        if (reasons.isEmpty()) {
            this.kept.remove(pod.id());
        }

        return removed;
    }

    @Override
    public PodPhysics solver() {
        return this.podPhysics();
    }

    @Override
    public ParkedPods storage() {
        return this.getParking();
    }

    @Override
    public void tick() {
        super.tick();

        // Runs once per grid, after super.tick(), on the first tick only; later ticks do not retry
        // pods that failed to come back.
        if (!this.keptWoken) {
            // first tick: bring the kept pods back
            this.keptWoken = true;
            this.bringKeptBack();
        }

        // Runs on every tick, including the first, after kept pods were brought back.
        this.parking.tickParking();
    }

    @Override
    public void watch(final PodWatcher watcher) {
        this.watchers.add(watcher);
    }

    public void wire() {
        final ServerLevel level = this.getLevel();
        // The scene is initialized before sync exists, and both must exist before the first
        // joined() call.
        this.physics = new PodPhysics(level);
        this.physics.initialize();
        this.sync = new PodSync(level);
    }

    @Override
    protected void afterLeaving(final Pod pod, final RemovalKind kind) {
        // UNLOADED pods skip this, so their parked data survives for the next load.
        if (kind == RemovalKind.REMOVED) {
            // log the deletion together with the stack that caused it
            Diag.log("[POD] deleted " + pod.id() + " bounds=" + pod.zone().getBoundingBox(), new Throwable("deleted by"));
            // the next save drops whatever is still parked under this id
            this.parking.deleteOnNextSave((LivePod)pod);
        }
    }

    @Override
    protected void beforeLeaving(final Pod pod, final RemovalKind kind) {
        // Entities are ejected before the pod leaves; an unload leaves them in place.
        if (kind == RemovalKind.REMOVED) {
            // push every entity out of the removed pod's zone
            ((LivePod)pod).zone().ejectAllEntities();
        }
    }

    @Override
    protected void joined(final Pod joined) {
        final LivePod pod = (LivePod)joined;

        // Physics, then sync, then watchers, which is the same order leaving() uses.
        this.physics.added(pod);
        this.sync.added(pod);

        for (final PodWatcher watcher : this.watchers) {
            watcher.added(pod);
        }
    }

    @Override
    protected void leaving(final Pod leaving, final RemovalKind kind) {
        final LivePod pod = (LivePod)leaving;

        this.physics.removed(pod, kind);
        this.sync.removed(pod);

        // Only a real removal clears the kept entry, so unloaded pods stay kept and
        // bringKeptBack() and forceLoadedPods() can still find their ids.
        if (kind == RemovalKind.REMOVED) {
            Anchors.of(this.getLevel()).podRemoved(pod);
            this.kept.remove(pod.id());
        }

        for (final PodWatcher watcher : this.watchers) {
            // Watchers get true for an unload and false for a removal.
            watcher.removed(pod, kind == RemovalKind.UNLOADED);
        }
    }

    @Override
    protected Pod make(final int zoneX, final int zoneZ, final Pose startPose, final UUID id) {
        final ServerLevel level = this.getLevel();
        final LivePod pod = new LivePod(level, id, zoneX, zoneZ, startPose);

        // take the biome at the start position, if that block is loaded
        final Vector3d worldAt = startPose.position();
        // containing floors each coordinate; for example (-0.5, 64.2, 3.9) becomes block (-1, 64,
        // 3).
        final BlockPos groundAt = BlockPos.containing(worldAt.x, worldAt.y, worldAt.z);

        // When the block is not loaded, the zone keeps whatever biome the LivePod constructor gave
        // it.
        if (level.isLoaded(groundAt)) {
            level.getBiome(groundAt).unwrapKey().ifPresent(biome -> pod.zone().useBiome(biome));
        }

        return pod;
    }

    @Override
    protected void ticked() {
        // Physics steps before sync, so sync sees this tick's poses; watchers tick last.
        this.physics.tick(this);
        this.sync.tick(this);

        for (final PodWatcher watcher : this.watchers) {
            watcher.tick();
        }
    }

    /**
     * Brings back the kept-loaded pods that are not loaded yet.
     * <p>
     * A pod that fails to come back is logged and the rest go on.
     */
    private void bringKeptBack() {
        // Iterates a copy because kept can change while pods are unparked, for example through
        // leaving().
        for (final UUID podId : List.copyOf(this.kept.keySet())) {
            // already loaded
            if (this.owningPod(podId) != null) {
                continue;
            }

            try {
                // Only RuntimeException is caught; an Error still propagates out of tick().
                this.parking.forceUnpark(podId);
            } catch (final RuntimeException exception) {
                // one failed pod must not stop the rest
                Engine.LOGGER.error(
                    "Kept-loaded pod {} could not be brought back, it loads when a player gets near",
                    podId,
                    exception
                );
            }
        }
    }

    /**
     * Unloads all the loaded pods, logging those that nothing keeps loaded when
     * detailed save logs are on.
     */
    private void unloadEverything() {
        // Copied because removePod changes the grid's pod list during the loop.
        final List<LivePod> unloadList = new ObjectArrayList<>(this.allPods());

        for (final LivePod pod : unloadList) {
            if (EngineOptions.DETAILED_SAVE_LOGS.get() && !this.kept.containsKey(pod.id())) {
                Engine.LOGGER.error("Pod {} is still loaded while the world closes, but nothing keeps it loaded", pod);
            }

            // Unloading keeps the kept entries, because leaving() clears them only for REMOVED.
            this.removePod(pod, RemovalKind.UNLOADED);
        }
    }
}
