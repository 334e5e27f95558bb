package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.ServerPodGrid;
import dev.samp.sampphysics.pod.LivePod;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.Visibility;

import org.jetbrains.annotations.Nullable;

/**
 * The grid's questions about chunks and their holders: whether a chunk or holder belongs to the
 * pod grid, who is watching a zone, and which zone a chunk belongs to.
 */
public final class ZoneChunkAnswers {
    private ZoneChunkAnswers() {}

    /// Whether somebody is in the audience of a zone's pod.
    public static boolean anyoneWatching(Zone zone) {
        // True as soon as the audience holds one player; an empty audience means no one is sent
        // the zone's chunks.
        return !audience(zone).isEmpty();
    }

    /// An empty chunk at (0, 0) with the plains biome, standing in for chunks that are not loaded.
    public static EmptyLevelChunk blankChunk(ServerLevel level) {
        // getOrThrow throws if the plains biome is missing from the registry, so this needs a
        // level with a loaded biome registry.
        Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
        return new EmptyLevelChunk(level, new ChunkPos(0, 0), biome);
    }

    /**
     * Routes a changed block inside the grid to the chunk holder that shows it.
     *
     * <p>Returns {@code true} when the grid holds the position, {@code false} when it belongs to the
     * world around the grid.
     */
    public static boolean blockChanged(ServerLevel level, BlockPos changed, Set<ChunkHolder> toBroadcast) {
        // Block coordinates become chunk coordinates by a shift that rounds down, so x = -1 is
        // chunk -1 and x = 17 is chunk 1.
        var grid = gridHolding(level,
                SectionPos.blockToSectionCoord(changed.getX()),
                SectionPos.blockToSectionCoord(changed.getZ()));
        if (grid == null) {
            return false;
        }
        var holder = grid.chunkHolderAt(ChunkPos.containing(changed));
        // Throwing rather than returning false keeps a grid position from being handled as a block
        // of the world around the grid.
        if (holder == null) {
            throw new UnsupportedOperationException("block changed in a zone chunk that does not exist");
        }
        // A holder goes into the set only when it answers true, and the set keeps it once however
        // many of its blocks change.
        if (holder.blockChanged(changed)) {
            toBroadcast.add(holder);
        }
        return true;
    }

    /// A loaded chunk of the grid, or the given blank chunk when it is not loaded.
    public static LevelChunk chunkOrBlank(PodGrid grid, int x, int z, LevelChunk blank) {
        var loaded = grid.getChunk(new ChunkPos(x, z));
        return loaded != null ? loaded : blank;
    }

    /// Whether a world position lies inside the pod grid of the level.
    public static boolean coversBlock(@Nullable Level level, double x, double z) {
        // Flooring first puts x = -0.5 in block -1 and chunk -1, where a plain cast would give
        // block 0 and chunk 0.
        var grid = level == null ? null : PodGrid.forLevel(level);
        return grid != null && grid.withinGrid(
                SectionPos.blockToSectionCoord(Mth.floor(x)),
                SectionPos.blockToSectionCoord(Mth.floor(z)));
    }

    /// Whether the packed chunk lies inside the grid and has a chunk holder there.
    public static boolean entitiesTickIn(ServerLevel level, long packed) {
        var grid = PodGrid.forLevel(level);
        int x = ChunkPos.getX(packed);
        int z = ChunkPos.getZ(packed);
        // The grid bounds are checked before the holder is looked up, and a chunk inside the grid
        // without a holder does not tick entities.
        return grid != null && grid.withinGrid(x, z)
                && grid.chunkHolderAt(new ChunkPos(x, z)) != null;
    }

    /// The pod grid of this level, or {@code null} when the packed chunk belongs to the world.
    @Nullable
    public static PodGrid gridHolding(Level level, long packed) {
        return gridHolding(level, ChunkPos.getX(packed), ChunkPos.getZ(packed));
    }

    /// The pod grid of this level, or {@code null} when (x, z) belongs to the world.
    @Nullable
    public static PodGrid gridHolding(Level level, int x, int z) {
        var grid = PodGrid.forLevel(level);
        if (grid == null) {
            // Unlike coversBlock, this throws on a level without a pod grid, so callers must only
            // use it on levels that have one.
            throw new IllegalStateException("level has no pod grid");
        }
        return grid.withinGrid(x, z) ? grid : null;
    }

    /// Whether the grid has the chunk loaded.
    public static boolean isLoaded(PodGrid grid, int x, int z) {
        return grid.getChunk(new ChunkPos(x, z)) != null;
    }

    /// Tells the parking whether a chunk outside the grid is visible for its status.
    public static void noteVisibility(ServerLevel level, ChunkPos chunk, FullChunkStatus status) {
        var grid = PodGrid.forLevel(level);
        // Only chunks outside the grid are reported to the parking. The level must have a pod
        // grid.
        if (!grid.withinGrid(chunk)) {
            // Every status other than HIDDEN counts as visible.
            grid.getParking().updateChunkStatus(chunk, Visibility.fromFullChunkStatus(status) != Visibility.HIDDEN);
        }
    }

    /// Whether every holder given is a zone chunk holder.
    public static boolean onlyZoneHolders(Iterable<ChunkHolder> holders) {
        for (var holder : holders) {
            // An empty set of holders answers true.
            if (!(holder instanceof HiddenChunkHolder)) {
                return false;
            }
        }
        return true;
    }

    /// Whether the chunk lies inside the grid, where the distance manager takes no tickets.
    public static boolean refusesTicket(ServerLevel level, ChunkPos chunk) {
        var grid = PodGrid.forLevel(level);
        return grid != null && grid.withinGrid(chunk);
    }

    /**
     * Whether a chunk is watched by this player: for a zone chunk this is answered from the zone's
     * audience, otherwise the vanilla answer is kept.
     */
    public static boolean watched(ServerLevel level, ServerPlayer player, int x, int z, boolean vanilla) {
        var home = PodGrid.forLevel(level).homeZone(x, z);
        // Chunks with no home zone keep the vanilla answer; zone chunks ignore it.
        return home == null ? vanilla : audience(home).contains(player.getUUID());
    }

    /// The players watching a grid chunk, or {@code null} when the chunk is outside the grid.
    @Nullable
    public static List<ServerPlayer> watchers(ServerLevel level, ChunkPos chunk) {
        var grid = PodGrid.forLevel(level);
        // Null tells the caller the chunk is outside the grid, which is not the same as an empty
        // list of watchers inside it.
        return grid.withinGrid(chunk) ? grid.watchersOf(chunk) : null;
    }

    /// The holders given, with the zone chunk holders left out.
    public static ObjectArrayList<ChunkHolder> worldHolders(Collection<ChunkHolder> holders) {
        var world = new ObjectArrayList<ChunkHolder>();
        for (var holder : holders) {
            if (!(holder instanceof HiddenChunkHolder)) {
                world.add(holder);
            }
        }
        return world;
    }

    /// The zone for a chunk, or {@code null} when the chunk belongs to the world around the grid.
    @Nullable
    public static Zone zoneAt(ServerLevel level, ChunkPos chunk) {
        var grid = PodGrid.forLevel(level);
        return grid.withinGrid(chunk) ? grid.homeZone(chunk) : null;
    }

    private static Collection<UUID> audience(Zone zone) {
        // Assumes every zone's owning pod is a LivePod; any other pod fails the cast.
        return ((LivePod) zone.owningPod()).audience().players();
    }
}
