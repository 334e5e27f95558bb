package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.api.PodStorage;
import dev.samp.sampphysics.api.PoseCopy;
import dev.samp.sampphysics.api.SavedPod;
import dev.samp.sampphysics.api.ServerPod;
import dev.samp.sampphysics.client.ServerToastExtra;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.grid.ZoneCells;
import dev.samp.sampphysics.kit.Diag;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.LoadGroup;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.save.PodFile;
import dev.samp.sampphysics.save.PodRecord;
import dev.samp.sampphysics.save.PodRestore;
import dev.samp.sampphysics.save.PodShelf;
import dev.samp.sampphysics.save.WorldMarker;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/// Every pod which waits on disk of one world.
///
/// [WaitingPods] knows the pods which one unloaded chunk waits for.
/// [PodShelf] knows which of them sit in the files.
/// This class binds the two to the rules of parking:
/// When does a pod wait, when can it stand again and how does it travel between memory and file.
public class ParkedPods implements PodStorage {
    private final ServerLevel level;
    private final ServerPodGrid grid;
    private final PodShelf shelf;
    private final WaitingPods waiting = new WaitingPods();
    /// Waiting chunks which leave memory after the next save.
    private final LongSet leaveAfterSave = new LongOpenHashSet();
    /// Pods whose files go with the next save.
    private final ObjectSet<UUID> deleteOnSave = new ObjectOpenHashSet();
    /// Chunks which unloaded or loaded since the last tick.
    /// They only collect here, the next tick applies them.
    private final LongSet chunksUnloaded = new LongOpenHashSet();
    private final LongSet chunksLoaded = new LongOpenHashSet();
    /// Whether detailed trail logs are written, it follows [EngineOptions#DETAILED_SAVE_LOGS].
    private boolean logEverything;
    /**
     * Id of the record whose restore is running, null otherwise. Only restore sets and clears it.
     */
    @Nullable
    private UUID restoring;

    public ParkedPods(final ServerLevel level, final ServerPodGrid grid) {
        this.level = level;
        this.grid = grid;
        final Consumer<String> note = line -> Engine.LOGGER.info("{} ({})", line, level.dimension().identifier());
        // Which shelf variant serves this world depends only on WorldMarker.isOlder(), and it is
        // chosen once here.
        this.shelf = WorldMarker.isOlder()
                ? PodShelf.closed(podsFolder(level), note)
                : PodShelf.open(podsFolder(level), note);
    }

    /// Marks a live pod so that its file goes with the next save.
    public void deleteOnNextSave(final LivePod gone) {
        // A pod removed while its own restore is still running never loaded, so its file must stay
        // or the pod would be lost.
        if (gone.id().equals(this.restoring)) {
            this.trail("Pod {} did not load, its file stays", gone);
            return;
        }
        final UUID id = gone.id();
        this.trail("Pod {} is removed, its file goes with the next save", gone);
        // Only pods the shelf knows are queued. Forgetting the entry now makes holdsOnDisk false
        // at once and lets deleteRemoved pass its shelf check.
        if (this.shelf.holds(id)) {
            this.shelf.forget(id);
            this.deleteOnSave.add(id);
        }
    }

    /// Brings a pod back when something load dependent still needs it in memory.
    /// The pod stays in its file and leaves its waiting chunk.
    public void forceUnpark(final UUID id) {
        final WaitingChunk holder;
        // A pod already in memory is found in its waiting chunk. Otherwise the index names the
        // chunk, which is read from the shelf but never made empty.
        if (this.waiting.holds(id)) {
            holder = this.waiting.chunkOf(id);
        } else {
            final PodShelf.Entry entry = this.shelf.entry(id);
            if (entry == null) {
                Engine.LOGGER.error("Kept-loaded pod {} could not be brought back, it was never saved", id);
                return;
            }
            holder = this.waitingChunk(entry.waitsIn(), false);
        }
        // The whole loading group leaves the chunk, so no partner keeps waiting for a pod that is
        // back.
        final var taken = holder == null ? null : holder.takeGroup(id);
        if (taken == null) {
            Engine.LOGGER.error("Kept-loaded pod {} could not be brought back, it is not where the index says it waits", id);
            return;
        }
        for (final PodRecord one : taken) {
            this.unpark(one);
        }
    }

    /// Whether a pod waits in one of its files, parked or kept loaded.
    public boolean holdsOnDisk(final UUID id) {
        return this.shelf.holds(id);
    }

    @Override
    public boolean isParked(final UUID id) {
        return this.waiting.holds(id);
    }

    /// Why each pod on disk is kept loaded, for every pod that has a reason.
    public Map<UUID, List<KeptReason>> keptOnDisk() {
        final Map<UUID, List<KeptReason>> kept = new Object2ObjectOpenHashMap<>();
        for (final PodShelf.Entry one : this.shelf.entries()) {
            if (!one.kept().isEmpty()) {
                kept.put(one.id(), one.kept());
            }
        }
        return kept;
    }

    @Override
    @Nullable
    public ServerPod load(final SavedPod saved) {
        return saved.handle() instanceof final PodRecord record ? this.restore(record) : null;
    }

    @Override
    public List<SavedPod> onDisk() {
        final List<SavedPod> found = new ArrayList<>();
        for (final UUID id : this.shelf.filesOnDisk()) {
            final PodShelf.Entry entry = this.shelf.entry(id);
            final PodRecord record = this.readOrNull(id);
            // The chunk from the index comes first, then the home chunk of a readable record, and
            // with neither 0L, which unpacks to chunk 0, 0.
            final long chunk = entry != null
                    ? entry.waitsIn()
                    : record != null ? homeOf(record.pose().position()) : 0L;
            found.add(this.saved(chunk, id, record));
        }
        return found;
    }

    @Override
    public void park(final ServerPod pod, final ChunkPos chunk) {
        this.parkPod((LivePod) pod, chunk);
    }

    /// Puts a pod and everything it loads with into the waiting chunk, on disk.
    public void parkPod(final LivePod moving, final ChunkPos into) {
        this.trail("Pod {} reached an unloaded chunk, parking it in {}", moving, into);
        // Every member is held in the target chunk, even members standing in other chunks, and
        // every file carries the same id list.
        final Collection<LivePod> group = LoadGroup.of(moving);
        final List<UUID> ids = idList(group);
        final WaitingChunk holder = this.waitingChunk(into.pack(), true);
        for (final LivePod member : group) {
            this.waiting.hold(holder, PodFile.of(member, ids));
            this.grid.removePod(member, RemovalKind.UNLOADED);
        }
    }

    @Override
    public List<SavedPod> parked() {
        final List<SavedPod> found = new ArrayList<>();
        for (final WaitingChunk holder : this.waiting.chunks()) {
            for (final PodRecord record : holder.held()) {
                found.add(this.saved(holder.chunk, record.id(), record));
            }
        }
        return found;
    }

    /// The parked record of one pod, or null when it does not wait.
    @Nullable
    public PodRecord parkedRecord(final UUID id) {
        return this.waiting.record(id);
    }

    @Override
    @Nullable
    public SavedPod readBack(final SavedPod saved) {
        // Without an id there is no file to read.
        if (saved.id() == null) {
            return null;
        }
        final PodRecord record = this.readOrNull(saved.id());
        // The chunk of the request is kept, not one derived from the record.
        return record == null ? null : this.saved(saved.chunk().pack(), saved.id(), record);
    }

    /// Reads the file of a pod, null when it cannot be read.
    @Nullable
    public PodRecord readFromDisk(final UUID id) {
        return this.readOrNull(id);
    }

    /// Reserves the zone cells of all saved pods that lie inside the given cells.
    public void reserveZones(final ZoneCells cells) {
        int reserved = 0;
        for (final PodShelf.Entry one : this.shelf.entries()) {
            // The count is per pod, so two pods in one cell count twice.
            if (cells.inside(one.cellX(), one.cellZ())) {
                cells.reserve(one.cellX(), one.cellZ());
                reserved++;
            }
        }
        Diag.log("[POD] reserved " + reserved + " saved zones in " + this.level.dimension().identifier(),
                null);
    }

    /// Saves everything one dimension owns, loaded pods and parked ones.
    public void saveEverything() {
        if (EngineOptions.LOG_SAVES.get()) {
            Engine.LOGGER.info("Saving the pods of {}", this.level.dimension().identifier());
        }
        // Pending chunk changes are applied and ready pods restored first, so the steps below see
        // the current state.
        this.tickParking();
        this.saveLoadedPods();
        // Loaded pods go before waiting ones, because saveLoadedPods pins their home chunks and
        // that keeps those chunks off leaveAfterSave in saveWaitingPods.
        this.saveWaitingPods();
        try {
            // The index goes after all pod files, and a failure here is logged without stopping
            // the save.
            this.shelf.writeIndex(this.grid::keptReasonsOf);
        } catch (final IOException problem) {
            Engine.LOGGER.error("Could not write the pod index of {}, the next start rebuilds it from the pod files", this.level.dimension().identifier(), problem);
        }
        // Files are deleted only after every pod write and the index.
        this.deleteRemoved();
        // The chunks leave memory now, their pods are written.
        for (final long leaving : this.leaveAfterSave) {
            this.waiting.leave(leaving);
        }
        this.leaveAfterSave.clear();
    }

    public PodShelf shelf() {
        return this.shelf;
    }

    /// Applies chunk changes and brings back the pods which can load now.
    public void tickParking() {
        // Follows the option live, read once per tick.
        this.logEverything = EngineOptions.DETAILED_SAVE_LOGS.get();
        this.applyChunkChanges();
        // With no waiting chunk there is nothing to release, but the chunk changes above were
        // still applied.
        if (this.waiting.isEmpty()) {
            return;
        }
        for (final PodRecord record : this.waiting.releaseReady(this.level, this.leaveAfterSave)) {
            this.trail("Pod {} can load now", record.id());
            this.unpark(record);
        }
    }

    @Override
    @Nullable
    public ServerPod unpark(final UUID id) {
        // Only a pod waiting in memory can be unparked here, a pod that is only listed on the
        // shelf gives null.
        final PodRecord held = this.waiting.record(id);
        if (held == null) {
            return null;
        }
        final WaitingChunk holder = this.waiting.chunkOf(id);
        if (holder != null) {
            // Only this pod leaves its chunk, its loading partners stay held.
            holder.drop(id);
        }
        this.unpark(held);
        // The result is whatever the grid holds for the id after the restore, not the restore
        // result itself.
        return this.grid.byId(id);
    }

    /// Notes that a chunk unloaded or loaded since the last tick.
    /// It only collects, the next tick applies it.
    public void updateChunkStatus(final ChunkPos chunk, final boolean nowLoaded) {
        // The latest status wins, so a chunk that unloads and loads again in one tick counts as
        // loaded only.
        final long key = chunk.pack();
        (nowLoaded ? this.chunksLoaded : this.chunksUnloaded).add(key);
        (nowLoaded ? this.chunksUnloaded : this.chunksLoaded).remove(key);
    }

    /// Stores one pod into the given chunk.
    @Override
    @Nullable
    public SavedPod write(final ServerPod pod, final ChunkPos chunk) {
        // Written alone, without its loading partners.
        final var record = PodFile.of((LivePod) pod, List.of(pod.id()));
        try {
            // Only the shelf is written, the pod is neither held in a waiting chunk nor removed
            // from the grid.
            this.shelf.write(record.id(), record.tag(), chunk.pack());
        } catch (final IOException problem) {
            Engine.LOGGER.error("Could not write pod {} to disk", pod.id(), problem);
            // A failed write gives null instead of a SavedPod.
            return null;
        }
        return this.saved(chunk.pack(), record.id(), record);
    }

    private void applyChunkChanges() {
        if (this.chunksUnloaded.isEmpty() && this.chunksLoaded.isEmpty()) {
            return;
        }
        // Whether a waiting pod stands force loaded now, one read for all unloading chunks.
        final Collection<LivePod> forceLoaded = this.grid.forceLoadedPods();
        // Unloads run before loads, and updateChunkStatus keeps the two sets disjoint, so no key
        // is handled both ways.
        for (final long key : this.chunksUnloaded) {
            this.chunkUnloaded(key, forceLoaded);
        }
        for (final long key : this.chunksLoaded) {
            this.chunkLoaded(key);
        }
        // Both sets are cleared only after all keys were applied.
        this.chunksUnloaded.clear();
        this.chunksLoaded.clear();
    }

    private void chunkLoaded(final long key) {
        this.trail("Chunk {} loaded", ChunkPos.unpack(key));
        // A chunk back in memory must not leave at the next save.
        this.leaveAfterSave.remove(key);
        final WaitingChunk holder = this.waitingChunk(key, false);
        if (holder != null) {
            // Only a waiting chunk already in memory or listed on the shelf is pinned, a plain
            // loaded chunk gets none.
            holder.pin();
        }
    }

    private void chunkUnloaded(final long key, final Collection<LivePod> forceLoaded) {
        // Only chunks that already have a waiting chunk in memory are handled.
        if (this.waiting.chunk(key) == null) {
            return;
        }
        final ChunkPos chunk = ChunkPos.unpack(key);
        this.trail("Chunk {} unloaded, it leaves memory after the next save", chunk);
        this.leaveAfterSave.add(key);
        // Chunk to block coordinates, chunk x -2 gives blocks -32 up to -16.
        final int westX = chunk.x() << 4;
        final int northZ = chunk.z() << 4;
        // A column over the whole height of the chunk.
        final Bounds shaft = new Bounds(westX, -Double.MAX_VALUE, northZ, westX + 16, Double.MAX_VALUE, northZ + 16);
        final PodGrid pods = PodGrid.forLevel(this.level);
        final ObjectOpenHashSet<LivePod> inShaft = new ObjectOpenHashSet<>();
        // Overlap is enough, so a pod that only reaches into this chunk is parked here too.
        for (final Pod inside : pods.findOverlapping(shaft)) {
            inShaft.add((LivePod) inside);
        }
        if (inShaft.isEmpty()) {
            return;
        }
        final WaitingChunk holder = this.waitingChunk(key, true);
        final ObjectSet<LivePod> handled = new ObjectOpenHashSet<>();
        for (final LivePod each : inShaft) {
            if (forceLoaded.contains(each)) {
                // Force loaded, it stays.
                handled.add(each);
                continue;
            }
            // A pod reached earlier as a group member is already parked.
            if (handled.contains(each)) {
                continue;
            }
            // A whole loading group is parked together.
            final Collection<LivePod> group = LoadGroup.of(each);
            // Members are marked before parking, so later shaft pods of the same group are
            // skipped.
            handled.addAll(group);
            final List<UUID> ids = idList(group);
            for (final LivePod member : group) {
                this.trail("Parking pod {} in chunk {}", member, chunk);
                this.waiting.hold(holder, PodFile.of(member, ids));
                pods.removePod(member, RemovalKind.UNLOADED);
            }
        }
    }

    private void deleteRemoved() {
        final List<UUID> gone = new ArrayList<>();
        for (final UUID id : this.deleteOnSave) {
            // Only when no file, live pod or waiting record claims it any more.
            if (!this.shelf.holds(id) && this.grid.byId(id) == null && !this.waiting.holds(id)) {
                gone.add(id);
            }
        }
        // The queue empties even for ids still claimed, so their files are not deleted at a later
        // save either.
        this.deleteOnSave.clear();
        if (!gone.isEmpty()) {
            this.trail("Deleting the files of {} removed pods", gone.size());
            this.shelf.delete(gone);
        }
    }

    private boolean hiddenOrGone(final long key) {
        // A chunk missing from the visible map counts as gone.
        final ChunkHolder holder = this.level.getChunkSource().chunkMap.visibleChunkMap.get(key);
        return holder == null || Visibility.fromFullChunkStatus(holder.getFullStatus()) == Visibility.HIDDEN;
    }

    private static long homeOf(final Vector3d spot) {
        // Position (-0.5, 64, 17.2) gives block (-1, 64, 17) and chunk (-1, 1).
        return ChunkPos.containing(BlockPos.containing(spot.x, spot.y, spot.z)).pack();
    }

    private static List<UUID> idList(final Collection<LivePod> group) {
        return group.stream().map(Pod::id).toList();
    }

    /// The pod folder of one dimension under the world directory.
    private static Path podsFolder(final ServerLevel level) {
        final Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        // The overworld keeps its pods under the world root, other dimensions under their own
        // storage folder, both in sampphysics/pods.
        final Path dimension = level.dimension() == Level.OVERWORLD
                ? root
                : DimensionType.getStorageFolder(level.dimension(), root);
        return dimension.resolve("sampphysics").resolve("pods");
    }

    @Nullable
    private PodRecord readOrNull(final UUID id) {
        try {
            return PodFile.read(this.shelf.read(id));
        } catch (final IOException | RuntimeException broken) {
            Engine.LOGGER.error("The file of pod {} cannot be read, it is left where it is", id, broken);
            return null;
        }
    }

    /// Restores a record; while it runs, [#deleteOnNextSave] knows this pod did not load.
    @Nullable
    private LivePod restore(final PodRecord record) {
        this.restoring = record.id();
        try {
            return PodRestore.of(this.level, record);
        } finally {
            this.restoring = null;
        }
    }

    private void saveLoadedPods() {
        // Iterates a copy of the grid's pods.
        final Collection<LivePod> live = new ObjectArrayList<>(this.grid.allPods());
        final Collection<LivePod> done = new ObjectArraySet<>(live.size());
        for (final LivePod each : live) {
            if (done.contains(each)) {
                continue;
            }
            // The whole group is stored under the home chunk of the first member reached, not
            // under each member's own chunk.
            final long home = homeOf(each.pose().position());
            // Together, the files reference each other and travel together.
            final Collection<LivePod> group = LoadGroup.of(each);
            done.addAll(group);
            final List<UUID> ids = idList(group);
            for (final LivePod member : group) {
                this.store(PodFile.of(member, ids), home, member);
                // Pinned so saveWaitingPods does not schedule it to leave. Making it also reads
                // the pods the shelf lists there that are neither live nor held.
                this.waitingChunk(home, true).pin();
            }
        }
    }

    private void saveWaitingPods() {
        // Iterates a snapshot of the waiting chunks.
        for (final WaitingChunk holder : new ObjectArrayList<>(this.waiting.chunks())) {
            for (final PodRecord record : holder.held()) {
                // Writes the held record again.
                this.store(record, holder.chunk, null);
            }
            // Only unpinned chunks whose game chunk is hidden or gone are scheduled to leave after
            // this save.
            if (!holder.isPinned() && this.hiddenOrGone(holder.chunk)) {
                // Its pods are written now, the chunk can leave memory.
                this.leaveAfterSave.add(holder.chunk);
            }
        }
    }

    private SavedPod saved(final long chunk, final UUID id, @Nullable final PodRecord record) {
        final ChunkPos at = ChunkPos.unpack(chunk);
        // An unreadable record still gives an entry with its id and shelf place, every other field
        // empty.
        if (record == null) {
            return new SavedPod(at, this.shelf.placeOf(id), null, null, null, List.of(), null, id);
        }
        return new SavedPod(at, this.shelf.placeOf(id), record.id(), new PoseCopy(record.pose()),
                record.box().aabb(), record.loadsWith(), record.tag(), record);
    }

    /// Writes one pod record, a failure keeps the last saved file.
    private void store(final PodRecord record, final long chunk, @Nullable final LivePod live) {
        try {
            // A failure is not rethrown, the save goes on with the next pod.
            this.shelf.write(record.id(), record.tag(), chunk);
        } catch (final IOException problem) {
            Engine.LOGGER.error("Could not write pod {} to disk, it keeps the file of its last save", record.id(), problem);
            // The toast only shows when the server implements ServerToastExtra.
            if (this.level.getServer() instanceof final ServerToastExtra toasts) {
                // The live position if there is one, else the saved one.
                toasts.sampphysics$toastSaveFailure(live != null ? live.pose().position() : record.pose().position());
            }
        }
    }

    /// Logs only when detailed save logs are on.
    private void trail(final String message, final Object... details) {
        if (this.logEverything) {
            Engine.LOGGER.info(message, details);
        }
    }

    private void unpark(final PodRecord record) {
        final LivePod back = this.restore(record);
        if (back == null) {
            if (this.level.getServer() instanceof final ServerToastExtra toasts) {
                toasts.sampphysics$toastLoadFailure(record.pose().position());
            }
            Engine.LOGGER.info("Pod {} could not be loaded, its file stays on disk", record.id());
            Diag.log("[POD] parked load failed " + record.id(), null);
        }
        // The pod stops waiting even when its restore failed, its file stays on the shelf.
        this.waiting.forget(record.id());
    }

    /// Finds the waiting chunk, misses load from the shelf, on demand only.
    @Nullable
    private WaitingChunk waitingChunk(final long key, final boolean orNew) {
        final WaitingChunk known = this.waiting.chunk(key);
        if (known != null) {
            return known;
        }
        // A chunk not in memory is rebuilt from the shelf listing for its key.
        final List<UUID> listed = this.shelf.waitingIn(key);
        // Nothing listed and nothing asked for: no chunk is made.
        if (listed.isEmpty() && !orNew) {
            return null;
        }
        final WaitingChunk made = this.waiting.open(key);
        for (final UUID id : listed) {
            // Loaded meanwhile, or already taken.
            if (this.grid.byId(id) != null || this.waiting.holds(id)) {
                continue;
            }
            final PodRecord record = this.readOrNull(id);
            // Unreadable files are skipped, readOrNull has logged them already.
            if (record != null) {
                this.waiting.hold(made, record);
            }
        }
        return made;
    }
}
