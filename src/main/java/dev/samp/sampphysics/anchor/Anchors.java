/*
 * Keeps, for each server level, the anchors players can rejoin at, keyed by UUID and saved with
 * the level as SavedData. of() hands out the level's instance and sets its level, so later lookups
 * can reach the pod grid. Anchors are created on a pod in zone coordinates, with a world fallback
 * only while the pod has never been written to disk, and podRemoved turns them into world anchors
 * when a saved pod goes away. takeOut resolves an anchor to a LoginSpot by trying a loaded pod, a
 * parked record, the pod's file and finally the fallback. Entries that fail to read are kept raw
 * and written back unchanged.
 */
package dev.samp.sampphysics.anchor;

import com.mojang.serialization.Codec;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.parked.ParkedPods;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.Rider;
import dev.samp.sampphysics.save.PodRecord;
import dev.samp.sampphysics.save.PodTag;
import dev.samp.sampphysics.save.WorldMarker;
import dev.samp.sampphysics.world.Where;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Anchors extends SavedData {

    /**
     * Keys of the saved form: an anchors compound keyed by the anchor's UUID string, with each
     * entry holding on_pod, pod, at and fallback.
     */
    private static final String ANCHORS = "anchors";
    private static final String ON_POD = "on_pod";
    private static final String POD = "pod";
    private static final String AT = "at";
    private static final String FALLBACK = "fallback";

    // Anchors of levels without a SavedDataStorage, or of older worlds.
    // Held weak so that an old level can be collected.
    private static final Map<ServerLevel, Anchors> WITHOUT_STORAGE = new WeakHashMap<>();

    /**
     * Reads and writes the whole set as one compound; read does not fail on a bad entry but sets
     * it aside.
     */
    private static final Codec<Anchors> CODEC = CompoundTag.CODEC.xmap(Anchors::read, Anchors::written);

    private static final SavedDataType<Anchors> TYPE = new SavedDataType<>(
            Engine.idOf(ANCHORS),
            Anchors::new,
            CODEC,
            null
    );

    /**
     * Every change through put, or through a remove that finds an anchor, marks the data dirty so
     * it gets saved.
     */
    private final Map<UUID, Anchor> anchors;
    // The anchors that were saved but could not be read, saved straight back exactly as they were.
    private final CompoundTag unreadable = new CompoundTag();

    // Null for a copy made by the codec until it is handed out by of().
    @Nullable
    private ServerLevel level;

    /**
     * Used by read, so level stays null until of() sets it.
     */
    private Anchors() {
        this.anchors = new Object2ObjectOpenHashMap<>();
    }

    /**
     * Used for the in-memory instances that of() keeps without storage.
     */
    private Anchors(ServerLevel level) {
        this();
        this.level = level;
    }

    /**
     * Where to put a player who holds an anchor.
     *
     * @param podKey       the pod the spot is on, null if it is a plain world position
     * @param pointOnPod   the spot in the pod's zone, null if it is a plain world position
     * @param position     The world position vector
     */
    public record LoginSpot(Vector3dc position, @Nullable UUID podKey, @Nullable Vector3d pointOnPod) {

        @Nullable
        public UUID podKey() {
            return podKey;
        }

        @Nullable
        public Vector3d pointOnPod() {
            return pointOnPod;
        }
    }

    public void drop(UUID id){
        // Marks dirty only when something was removed, so dropping an unknown id causes no save.
        if (anchors.remove(id) != null) {
            this.setDirty(true);
        }
    }

    @Nullable
    public Anchor get(UUID id){
        return anchors.get(id);
    }

    /**
     * Tests each anchor's at as stored, which is zone coordinates for pod anchors and world
     * coordinates for the rest.
     */
    public List<Pair<UUID, Anchor>> inside(BlockBounds area) {
        List<Pair<UUID, Anchor>> found = new ObjectArrayList<>();
        for (Map.Entry<UUID, Anchor> one : anchors.entrySet()) {
            if (area.holds(one.getValue().at()))
                found.add(Pair.of(one.getKey(), one.getValue()));
        }
        return found;
    }

    public static Anchors of(ServerLevel level) {
        @Nullable ServerChunkCache chunks = level.getChunkSource();
        @Nullable SavedDataStorage storage = chunks == null ? null : chunks.getDataStorage();

        // Older worlds and levels without storage get an instance kept only in this map, so its
        // anchors never go through the storage's saving.
        if (storage == null || WorldMarker.isOlder())
            return WITHOUT_STORAGE.computeIfAbsent(level, Anchors::new);

        // The stored instance may have come from the codec, so level is set on every call before
        // the instance is returned.
        Anchors shared = storage.computeIfAbsent(TYPE);
        shared.level = level;
        return shared;
    }

    /**
     * Saves the player's current location as an anchor on the pod they stand on
     *
     * @return The identifier of the new anchor, or null when the player is not on a pod
     */
    @Nullable
    public UUID placeFor(ServerPlayer player) {
        Rider rider = Rider.of(player);
        // The player's footing is cast to LivePod; with no footing there is nothing to anchor to.
        LivePod on = (LivePod) rider.footing();
        if (on == null)
            return null;

        Vector3d inWorld = Vectors.fromMinecraft(player.position());
        // The world position is kept as a fallback only for a pod never written to disk, since a
        // saved pod can be reloaded from its file instead.
        Vector3d fallback = everSaved(on) ? null : inWorld;
        // Keyed by the player's own UUID, so placing again replaces that player's previous anchor.
        // toZone gets a copy, so inWorld, which may also be the stored fallback, is not the vector
        // it works on.
        return add(player.getUUID(), new Anchor(true, on.id(),
                on.pose().toZone(new Vector3d(inWorld)),
                fallback
        ));
    }

    @Nullable
    public UUID placeOn(Vec3 spotInZone, @Nullable LivePod on) {
        if (on == null) {
            return null;
        }
        // Here the spot is already in zone coordinates, so the fallback comes from converting it
        // to the world with the pod's current pose.
        Vector3d fallback = !everSaved(on) ? on.pose().toWorld(Vectors.fromMinecraft(spotInZone)) : null;
        // Unlike placeFor, each anchor made here gets a fresh random id.
        return add(UUID.randomUUID(), new Anchor(true, on.id(),
                Vectors.fromMinecraft(spotInZone),
                fallback
        ));
    }

    /**
     * Anchors on this pod are turned into anchors in the world,
     * so they are not stuck on a pod that no longer exists
     */
    public void podRemoved(LivePod gone) {
        // Anchors on a pod that was never saved already carry a fallback position.
        if (!everSaved(gone))
            return;

        // Iterate over a copy, as entries are replaced on the way
        for (var one : new ObjectArrayList<>(this.anchors.entrySet())) {
            Anchor mark = one.getValue();
            if (mark.onPod() && gone.id().equals(mark.pod())) {
                // The anchor is rebuilt as a world anchor at the spot's current world position
                // under the pod's pose, and put marks the data dirty.
                this.put(one.getKey(), Anchor.inWorld(new Vector3d(gone.pose().toWorld(mark.at()))));
            }
        }
    }

    public void put(UUID id, Anchor mark) {
        anchors.put(id, mark);
        this.setDirty(true);
    }

    /**
     * Looks up an anchor and, if asked, removes it.
     *
     * @param id       The anchor to look up
     * @param removing whether the anchor is removed
     * @return The place the anchor stands for, or null if there is none
     * @see #placeFor(ServerPlayer)
     */
    @Nullable
    public LoginSpot takeOut(UUID id, boolean removing) {
        // Removing marks the data dirty only when an anchor was actually there.
        Anchor mark = removing ? anchors.remove(id) : anchors.get(id);
        if (removing && mark != null) this.setDirty(true);

        if (mark == null) return null;
        // A world anchor's at is already a world position, so it is used as the spot directly.
        return mark.onPod() ? onPod(mark) : new LoginSpot(mark.at(), null, null);
    }

    private UUID add(UUID id, Anchor mark) {
        put(id, mark);
        return id;
    }

    private boolean everSaved(LivePod pod) {
        // Needs level, which of() sets; true when the parking holds the pod on disk.
        return ServerPodGrid.forLevel(level).getParking().holdsOnDisk(pod.id());
    }

    private static Vector3d numbers(CompoundTag tag, String key) {
        // Reads a three-number list as x, y, z; read checks that shape with threeNumbers before
        // this is called.
        double[] xyz = PodTag.numbers(tag, key, 3);
        return new Vector3d(xyz[0], xyz[1], xyz[2]);
    }

    private static LoginSpot on(PodRecord pod, Anchor mark) {
        // Copies of at go into the spot, so neither the spot's world position nor its pointOnPod
        // shares the anchor's vector.
        return new LoginSpot(
                pod.pose().toWorld(new Vector3d(mark.at())),
                pod.id(),
                new Vector3d(mark.at())
        );
    }

    @Nullable
    private LoginSpot onPod(Anchor mark) {
        // The loaded pod is tried first and is found by where at lies, not by the stored pod id.
        @Nullable Pod on = Where.pod(level, mark.at());
        if (on != null)
            return new LoginSpot(on.pose().toWorld(new Vector3d(mark.at())), on.id(), new Vector3d(mark.at()));

        ParkedPods parked = ServerPodGrid.forLevel(level).getParking();
        @Nullable UUID id = mark.pod();
        // Next comes a parked record, looked up by id; an anchor with no id skips this step.
        @Nullable PodRecord waiting = id == null ? null : parked.parkedRecord(id);
        if(waiting != null) return on(waiting, mark);

        // The pod was saved, but it is not here and not parked either: read its file.
        if (id != null && parked.holdsOnDisk(id)) {
            Engine.LOGGER.info("A player logged in at an anchor in a pod that is not loaded, reading it from its file");
            // A null result means the file could not be read, and the player gets no spot.
            PodRecord read = parked.readFromDisk(id);
            if (read == null) {
                Engine.LOGGER.warn("Could not read pod {} for an anchor", id);
                return null;
            }
            return on(read, mark);
        }

        // Never in its file: the fallback is where the player really was.
        Engine.LOGGER.warn("A player logged in at an anchor in a pod that is not loaded and was never saved, using the fallback position");
        // With no pod file, only the fallback is left; an anchor placed on a pod that had already
        // been saved carries none, so it ends here with null.
        if (mark.fallback() == null) {
            Engine.LOGGER.error("That anchor has no fallback position either, the player cannot be placed");
            return null;
        }
        return new LoginSpot(mark.fallback(), null, null);
    }

    private static Anchors read(CompoundTag saved) {
        Anchors read = new Anchors();

        // Reading one bad anchor must not throw every other anchor in the dimension away with it.
        // The bad one is remembered and saved back exactly as it was, so it can be looked at or recovered by hand.
        CompoundTag all = saved.getCompoundOrEmpty(ANCHORS);
        // Each entry is handled on its own, so a failure skips only that key.
        for (String key : all.keySet()) {
            CompoundTag one = all.getCompoundOrEmpty(key);
            try {
                // An entry needs on_pod and an at of exactly three numbers, and a fallback, if
                // present, must be three numbers too; an at holding two numbers, for instance, is
                // rejected and set aside.
                if (!one.contains(ON_POD) || !threeNumbers(one, AT) || (one.contains(FALLBACK) && !threeNumbers(one, FALLBACK)))
                    throw new IllegalArgumentException("not the shape of a saved anchor");

                boolean onPod = one.getBooleanOr(ON_POD, false);
                @Nullable Vector3d fallback = one.contains(FALLBACK) ? numbers(one, FALLBACK) : null;
                // The key must be a UUID string, since UUID.fromString throws
                // IllegalArgumentException otherwise, which the catch below also takes. A pod id
                // is read only when on_pod is true.
                read.anchors.put(UUID.fromString(key), new Anchor(onPod, onPod ? PodTag.id(one, POD) : null, numbers(one, AT), fallback));
            } catch (RuntimeException broken) {
                Engine.LOGGER.warn("Skipping a saved anchor that cannot be read, it stays in the file as it is: {} ({})", key, broken.getMessage());
                // The raw entry is copied into unreadable under its own key.
                if (all.get(key) != null) read.unreadable.put(key, all.get(key).copy());
            }
        }
        return read;
    }

    private static boolean threeNumbers(CompoundTag tag, String key) {
        // A missing key reads as an empty list, which fails the size check.
        ListTag list = tag.getListOrEmpty(key);
        if (list.size() != 3) return false;
        for (int n = 0; n < 3; n++)
            if (!(list.get(n) instanceof NumericTag)) return false;
        return true;
    }

    private CompoundTag written() {
        // Starting from the unreadable entries writes them back unchanged, though a readable
        // anchor under the same key replaces one.
        CompoundTag all = unreadable.copy();
        for (Map.Entry<UUID, Anchor> one : anchors.entrySet()) {
            Anchor mark = one.getValue();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean(ON_POD, mark.onPod());
            // The pod id is written only for a pod anchor that has one, and the fallback only when
            // present, so read sees it as optional.
            if (mark.onPod() && mark.pod() != null) tag.put(POD, PodTag.ints(mark.pod()));
            tag.put(AT, PodTag.numbers(mark.at().x, mark.at().y, mark.at().z));
            if (mark.fallback() != null) {
                tag.put(FALLBACK, PodTag.numbers(mark.fallback().x, mark.fallback().y, mark.fallback().z));
            }
            // Keyed by the UUID's string form, which read parses back with UUID.fromString.
            all.put(one.getKey().toString(), tag);
        }
        CompoundTag saved = new CompoundTag();
        saved.put(ANCHORS, all);
        return saved;
    }
}
