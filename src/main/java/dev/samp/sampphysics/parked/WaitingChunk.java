package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.save.PodRecord;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/// The pods which wait in one unloaded chunk.
/// Chunk readiness is checked in [#releaseReady].
final class WaitingChunk {
    /**
     * Packed chunk key, as ChunkPos.pack gives it.
     */
    final long chunk;
    /// The parked records, keyed by pod id.
    private final Object2ObjectMap<UUID, PodRecord> held = new Object2ObjectOpenHashMap<>();
    /// Reused scratch of one release scan.
    private final ObjectOpenHashSet<UUID> decided = new ObjectOpenHashSet<>();
    /**
     * Partners of released records, they leave held only after the scan.
     */
    private final List<PodRecord> partners = new ObjectArrayList<>();
    /**
     * Within this class the flag is only ever set, never cleared.
     */
    private boolean pinned;

    WaitingChunk(final long chunk) {
        this.chunk = chunk;
    }

    @Override
    public String toString() {
        return "waiting chunk " + ChunkPos.unpack(this.chunk) + (this.pinned ? ", pinned" : "") + ", " + this.held.size() + " pods";
    }

    /// Forgets one restored pod from the waiting set.
    void drop(final UUID id) {
        // Only this id is removed, its loading partners stay held.
        this.held.remove(id);
    }

    Collection<PodRecord> held() {
        return this.held.values();
    }

    void hold(final PodRecord record) {
        this.held.put(record.id(), record);
    }

    boolean isPinned() {
        return this.pinned;
    }

    /// Pins this chunk until the held pods are back in memory.
    void pin() {
        this.pinned = true;
    }

    /// Collects the records of one chunk which can stand now.
    /// A loading group is released together, once the ground under each of its held members is ready.
    void releaseReady(final ServerLevel level, final Map<UUID, PodRecord> released) {
        if (this.held.isEmpty()) {
            return;
        }
        this.decided.clear();
        this.partners.clear();
        final Iterator<PodRecord> walk = this.held.values().iterator();
        while (walk.hasNext()) {
            final PodRecord first = walk.next();
            // An id already decided, alone or as a partner of an earlier record, is not judged
            // again.
            if (!this.decided.add(first.id())) {
                continue;
            }
            // Partners are marked decided, so a group that is not ready keeps all its members
            // held.
            this.decided.addAll(first.loadsWith());
            if (groupReady(level, first)) {
                released.put(first.id(), first);
                // Inside the loop only the iterator removes, partners wait in the scratch list
                // until the walk ends.
                walk.remove();
                this.notePartners(first);
            }
        }
        // Groups which wait together leave together, from the chunk and into the caller's map.
        for (final PodRecord partner : this.partners) {
            this.held.remove(partner.id());
            released.put(partner.id(), partner);
        }
        this.partners.clear();
    }

    /// Takes one record out of the chunk together with everything it loads with.
    @Nullable
    List<PodRecord> takeGroup(final UUID id) {
        // The requested record is removed first, its partners as they are found.
        final PodRecord wanted = this.held.remove(id);
        if (wanted == null) {
            return null;
        }
        final List<PodRecord> taken = new ObjectArrayList<>();
        taken.add(wanted);
        for (final UUID partnerId : wanted.loadsWith()) {
            final PodRecord partner = this.held.remove(partnerId);
            if (partner != null) {
                taken.add(partner);
            } else {
                // A partner missing from this chunk is only logged.
                Engine.LOGGER.error("A kept-loaded pod loads together with pod {}, which does not wait in the same chunk", partnerId);
            }
        }
        return taken;
    }

    /// Whether the loaded chunks under one pod AABB are ready for it.
    private static boolean groundReady(final ServerLevel level, final Bounds box) {
        // One block margin around the box, a corner can sit at the border.
        final int lowX = Mth.floor(box.minX - 1) >> 4;
        // With minX 15.5 and maxX 31.2 the margin gives blocks 14 and 32, so chunks 0 through 2.
        final int highX = Mth.floor(box.maxX + 1) >> 4;
        final int lowZ = Mth.floor(box.minZ - 1) >> 4;
        final int highZ = Mth.floor(box.maxZ + 1) >> 4;
        // Min and max keep the loops running upward even if a box comes with swapped bounds.
        for (int x = Math.min(lowX, highX); x <= Math.max(lowX, highX); x++) {
            for (int z = Math.min(lowZ, highZ); z <= Math.max(lowZ, highZ); z++) {
                // One chunk that is not ready holds the whole box back.
                if (!ChunkKeeper.isChunkReady(level, x, z))
                    return false;
            }
        }
        return true;
    }

    private boolean groupReady(final ServerLevel level, final PodRecord first) {
        // Only partners held in this chunk are checked, partners elsewhere do not hold the group
        // back.
        for (final UUID partnerId : first.loadsWith()) {
            final PodRecord partner = this.held.get(partnerId);
            if (partner != null && !groundReady(level, partner.box()))
                return false;
        }
        return groundReady(level, first.box());
    }

    /// Notes the held loading partners of a released record.
    private void notePartners(final PodRecord first) {
        for (final UUID partnerId : first.loadsWith()) {
            final PodRecord partner = this.held.get(partnerId);
            if (partner != null) {
                this.partners.add(partner);
            } else {
                // A partner missing from this chunk is only logged.
                Engine.LOGGER.error("Pod {} loads without pod {}, which it loads together with but which does not wait in its chunk", first.id(), partnerId);
            }
        }
    }
}
