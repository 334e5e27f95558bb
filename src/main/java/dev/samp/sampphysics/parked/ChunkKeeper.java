package dev.samp.sampphysics.parked;

import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.physics.Terrain;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.zone.Zone;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Keeps track of the terrain sections loaded into the physics terrain for
 * pods, of the chunk tickets that hold columns loaded for pods, and parks pods
 * that move into chunks which are not loaded.
 */
public class ChunkKeeper {

    /** The largest vertical distance ahead of a moving pod whose terrain is loaded. */
    public static final double MAX_LOOKAHEAD = 20d;

    /** Ticket type used to hold the columns a pod occupies. */
    public static final TicketType HOLD_TICKET_TYPE = new TicketType(0, 6);
    /**
     * Holds and sections survive this many game ticks unused. One last used at tick 100 is
     * released at tick 121, since 100 < 121 - 20.
     */
    private static final long TICKS_KEPT_WITHOUT_USE = 20;
    /**
     * Column tickets are added at entity-ticking level.
     */
    private static final int INHABITED_TICKET_LEVEL =
            ChunkLevel.byStatus(FullChunkStatus.ENTITY_TICKING);

    /**
     * Chunk level rises by one per chunk away from a ticket. This is how far an inhabited ticket
     * still keeps chunks at full status, and removal uses the same radius.
     */
    private static final int INHABITED_TICKET_RADIUS =
            ChunkLevel.byStatus(FullChunkStatus.FULL) - INHABITED_TICKET_LEVEL;

    /**
     * Sections currently in the physics terrain, keyed by position. Each entry's tick decides when
     * it is dropped.
     */
    private final Map<SectionPos, HeldSection> heldSections = new Object2ObjectOpenHashMap<>();
    /**
     * Per packed column there is at most one hold per pod, because ColumnHold equality is by pod
     * id alone. The column's vanilla ticket is removed when its set empties.
     */
    private final Long2ObjectMap<ObjectArraySet<ColumnHold>> heldColumns =
            new Long2ObjectOpenHashMap<>();

    /**
     * Drop idle sections and holds, then for every pod either park it, when
     * it reaches into chunks that aren't loaded, or keep the sections it
     * covers loaded.
     */
    public void catchUp(final ServerLevel world, final ServerPodGrid grid, final Terrain terrain,
            final double dt) {
        final ParkedPods parking = grid.getParking();
        final long now = world.getGameTime();
        final Collection<LivePod> forceLoaded = grid.forceLoadedPods();

        // Expiry runs before this pass refreshes sections and holds. Anything a pod still covers
        // was used within the last 20 ticks, so it survives and is then touched again.
        dropIdleSections(world, terrain, now);
        releaseIdleHolds(world, now);

        // Shared by all pods this pass. Once a column lands here, later pods skip the ready check
        // for it and either hold it or park.
        final LongSet checkedChunks = new LongOpenHashSet();
        final boolean keepOccupiedLoaded = EngineOptions.KEEP_OCCUPIED_LOADED.getAsBoolean();

        // Reused for every pod.
        final Bounds nowBox = new Bounds();
        final Bounds lookaheadBox = new Bounds();
        final Vector3d flightVec = new Vector3d();
        for (final LivePod pod : grid.allPods()) {
            if (pod.isRemoved()) {
                continue;
            }
            final BlockBounds chunks = coveredColumns(pod, dt, nowBox, lookaheadBox, flightVec);
            // A parked pod gets no section loads, so its sections are left to expire.
            final boolean parked = movedToParkedMap(world, parking, pod,
                    forceLoaded.contains(pod), chunks, nowBox, checkedChunks, keepOccupiedLoaded, now);
            if (!parked) {
                keepSectionsLoaded(world, terrain, chunks, now);
            }
        }
    }

    /** Drop every held section whose chunk has {@code zone} as its home zone. */
    public void dropZoneSections(final PodGrid grid, final Zone zone, final Terrain terrain) {
        // Zones are compared by identity.
        final Iterator<SectionPos> keys = this.heldSections.keySet().iterator();
        while (keys.hasNext()) {
            final SectionPos pos = keys.next();
            if (grid.homeZone(pos.chunk()) == zone) {
                terrain.drop(pos.x(), pos.y(), pos.z());
                keys.remove();
            }
        }
    }

    /** Load the section into the terrain unless it is already held. */
    public void ensureSection(final ServerLevel world, final LevelChunkSection section,
            final SectionPos id, final Terrain terrain) {
        // An already held section is neither reloaded nor refreshed, and its last-used tick stays
        // as it was.
        if (this.heldSections.containsKey(id)) {
            return;
        }
        terrain.load(section, id.x(), id.y(), id.z(), false);
        this.heldSections.put(id, new HeldSection(id, world.getGameTime(), null));
    }

    /** Not supported here; the pod grid answers this. */
    public Iterable<Pod> findOverlapping(final Bounds box) {
        throw new IllegalStateException(
                "The chunk keeper does not answer which pods overlap a box, ask the pod grid");
    }

    /**
     * Answers whether any player's center lies inside the box, searching the
     * player list at most once.
     */
    private static final class PlayerCheck {
        private final ServerLevel world;
        private final Bounds area;
        /**
         * Null until first asked, so the player search runs at most once per pod.
         */
        private Boolean answer;

        private PlayerCheck(final ServerLevel world, final Bounds area) {
            this.world = world;
            this.area = area;
        }

        private boolean anyoneInside() {
            if (this.answer == null) {
                final List<ServerPlayer> inside = this.world.getPlayers(
                        player -> {
                            final Vec3 at = player.getBoundingBox().getCenter();
                            return this.area.holds(at.x, at.y, at.z);
                        });
                this.answer = !inside.isEmpty();
            }
            return this.answer;
        }
    }

    /** Is this chunk inside the pod grid, or in block ticking range? */
    public static boolean isChunkReady(final ServerLevel world, final int chunkX, final int chunkZ) {
        final ServerPodGrid podGrid = PodGrid.forLevel(world);
        // && binds before ||. A chunk counts as ready when the grid exists and covers it, or when
        // it is in block ticking range even with no grid.
        return
                podGrid != null && podGrid.withinGrid(chunkX, chunkZ)
                        || world.getChunkSource().chunkMap.getDistanceManager()
                        .inBlockTickingRange(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Mark the section as held, used now. */
    public void rememberSection(final ServerLevel world, final SectionPos id) {
        // Replaces any existing entry, resetting its tick, and loads nothing into the terrain.
        this.heldSections.put(id, new HeldSection(id, world.getGameTime(), null));
    }

    /**
     * The sections a pod covers: its box now, extended by its vertical motion
     * over this step when it is moving, grown by one block.
     */
    private static BlockBounds coveredColumns(
            final LivePod pod, final double dt,
            final Bounds nowBox, final Bounds lookaheadBox, final Vector3d flightVec) {
        // The caller's nowBox ends up spanning both the current box and the look-ahead, plus the
        // margin, and is reused as the player-check area.
        nowBox.set(pod.enclosingBox());
        lookaheadBox.set(nowBox);
        // This is a squared distance. 0.0025 is a move of 0.05 blocks since the last pose, and
        // slower pods get no look-ahead.
        if (
                pod.lastPose().position().distanceSquared(pod.pose().position())
                        > 0.0025000000000000005
        ) {
            // Velocity times dt is this step's displacement. Only its y is used, clamped to plus
            // or minus MAX_LOOKAHEAD, so -30 becomes -20.
            pod.motion().velocity(flightVec.zero()).mul(dt);
            lookaheadBox.shift(0, Mth.clamp(flightVec.y, -MAX_LOOKAHEAD, MAX_LOOKAHEAD), 0);
            nowBox.include(lookaheadBox);
        }
        // A one-block margin also covers the sections of neighbouring blocks.
        nowBox.grow(1);
        // The bounds are in section coordinates, and their x and z double as chunk coordinates.
        return nowBox.chunkSpan();
    }

    /**
     * Drop sections unused for a while outside any zone, and sections whose
     * chunk is no longer ready.
     */
    private void dropIdleSections(final ServerLevel world, final Terrain terrain, final long now) {
        final Iterator<Map.Entry<SectionPos, HeldSection>> entries
                = this.heldSections.entrySet().iterator();
        while (entries.hasNext()) {
            final Map.Entry<SectionPos, HeldSection> entry = entries.next();
            final SectionPos pos = entry.getKey();
            // Sections in a zone's home chunk never expire by age, only when their chunk stops
            // being ready.
            final boolean zoneLoads = PodGrid.forLevel(world).homeZone(pos.chunk()) != null;
            if (
                    entry.getValue().lastUsedTick() < now - TICKS_KEPT_WITHOUT_USE && !zoneLoads
                            || !isChunkReady(world, pos.x(), pos.z())
            ) {
                terrain.drop(pos.x(), pos.y(), pos.z());
                entries.remove();
            }
        }
    }

    private void holdColumn(
            final ServerLevel world, final UUID podId, final long now, final long packedPos,
            final int chunkX, final int chunkZ) {
        final ObjectArraySet<ColumnHold> holds
                = this.heldColumns.computeIfAbsent(packedPos, unused -> new ObjectArraySet<>(1));
        // Built up front but only handed to the chunk source when this pod has no hold yet, so
        // each pod adds one ticket per column.
        final Ticket vanillaTicket = new Ticket(HOLD_TICKET_TYPE, INHABITED_TICKET_LEVEL);
        final ColumnHold holder = new ColumnHold(podId, now, vanillaTicket);
        // add compares by pod id, so a repeat call by the same pod fails here and refreshes the
        // hold instead.
        if (holds.add(holder)) {
            world.getChunkSource().addTicket(vanillaTicket, ChunkPos.unpack(packedPos));
            // Load the chunk right away instead of waiting for the ticket to take effect.
            world.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
        } else {
            // This pod already holds the column: refresh its existing hold.
            for (final ColumnHold hold : holds) {
                if (hold.equals(holder)) {
                    hold.setLastUsedTick(now);
                    return;
                }
            }
            // Reached only if the set rejects the hold as present yet iteration finds no equal
            // entry.
            throw new RuntimeException(
                    "A column hold was neither added nor found, " + "the hold list is out of step");
        }
    }

    private boolean inhabits(final long packedPos, final UUID podKey) {
        final ObjectArraySet<ColumnHold> holds = this.heldColumns.get(packedPos);
        // A probe with tick 0 and no ticket works because holds compare by pod id only.
        return holds != null && holds.contains(new ColumnHold(podKey, 0, null));
    }

    /** Load and mark as used every section within the level's height that the pod covers. */
    private void keepSectionsLoaded(
            final ServerLevel world, final Terrain terrain, final BlockBounds covered,
            final long now) {
        for (int x = covered.minX; x <= covered.maxX; ++x) {
            for (int z = covered.minZ; z <= covered.maxZ; ++z) {
                for (int y = covered.minY; y <= covered.maxY; ++y) {
                    final int index = world.getSectionIndexFromSectionY(y);
                    // Look-ahead can reach past the bottom or top of the level, and those section
                    // indices are skipped.
                    if (index < 0 || index >= world.getSectionsCount()) {
                        continue;
                    }
                    touchSection(world, terrain, SectionPos.of(x, y, z), x, y, z, index, now);
                }
            }
        }
    }

    /**
     * Hold the columns a pod covers, or park the pod when one of them isn't
     * ready and no player needs it kept loaded.
     *
     * @return true if the pod got parked
     */
    private boolean movedToParkedMap(
            final ServerLevel world, final ParkedPods parking, final LivePod pod,
            final boolean forceLoaded, final BlockBounds covered,
            final Bounds growBox, final LongSet checkedChunks, final boolean keepOccupiedLoaded,
            final long now) {
        final UUID podId = pod.id();
        final PlayerCheck players = new PlayerCheck(world, growBox);
        for (int x = covered.minX; x <= covered.maxX; ++x) {
            for (int z = covered.minZ; z <= covered.maxZ; ++z) {
                final long packedPos = ChunkPos.pack(x, z);
                final boolean chunkReady = isChunkReady(world, x, z);
                // Force-loaded pods are never parked here.
                if (forceLoaded) {
                    // Force-loaded pods always hold their columns.
                    holdColumn(world, podId, now, packedPos, x, z);
                } else if (chunkReady && !checkedChunks.contains(packedPos)) {
                    // Refresh an existing hold while a player is inside.
                    if (keepOccupiedLoaded && inhabits(packedPos, podId) && players.anyoneInside()) {
                        // For ready, unchecked chunks a hold is only refreshed, never started,
                        // since inhabits must already be true.
                        holdColumn(world, podId, now, packedPos, x, z);
                    }
                    continue;
                } else {
                    checkedChunks.add(packedPos);
                    // A player inside the grown box keeps the pod in place, and the column held,
                    // only when the option is on.
                    if (keepOccupiedLoaded && players.anyoneInside()) {
                        holdColumn(world, podId, now, packedPos, x, z);
                    } else {
                        // Parks at the first failing column and leaves the remaining columns
                        // unvisited.
                        parking.parkPod(pod, new ChunkPos(x, z));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void releaseIdleHolds(final ServerLevel world, final long now) {
        final ObjectIterator<Long2ObjectMap.Entry<ObjectArraySet<ColumnHold>>> columnEntries
                = this.heldColumns.long2ObjectEntrySet().iterator();
        while (columnEntries.hasNext()) {
            final Long2ObjectMap.Entry<ObjectArraySet<ColumnHold>> entry = columnEntries.next();
            final ObjectArraySet<ColumnHold> holds = entry.getValue();
            // Remove holds that have not been used recently.
            final Iterator<ColumnHold> holdIter = holds.iterator();
            while (holdIter.hasNext()) {
                final ColumnHold hold = holdIter.next();
                if (hold.lastUsedTick() < now - TICKS_KEPT_WITHOUT_USE) {
                    // Only this pod's hold goes. The column's ticket stays while any other hold
                    // remains.
                    holdIter.remove();
                }
            }

            if (holds.isEmpty()) {
                // The ticket is removed by type, position and radius, not through the holds'
                // stored tickets.
                world.getChunkSource().removeTicketWithRadius(
                        HOLD_TICKET_TYPE, ChunkPos.unpack(entry.getLongKey()),
                        INHABITED_TICKET_RADIUS);
                columnEntries.remove();
            }
        }
    }

    private void touchSection(
            final Level world, final Terrain terrain, final SectionPos pos,
            final int chunkX, final int sectionY, final int chunkZ, final int index,
            final long now) {
        HeldSection holder = this.heldSections.get(pos);
        if (holder == null) {
            // Reads the section by its level index. The caller has already skipped indices outside
            // the level.
            terrain.load(world.getChunk(chunkX, chunkZ).getSection(index),
                    chunkX, sectionY, chunkZ, false);
            holder = new HeldSection(pos, now, null);
            this.heldSections.put(pos, holder);
        }
        holder.setLastUsedTick(now);
    }

}
