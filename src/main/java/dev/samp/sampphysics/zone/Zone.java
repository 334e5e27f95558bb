/*
 * Holds a square of chunks whose side is 1 << sizeShift, placed in the level at zoneCoords.
 * Holders sit in a row-major array indexed by slot, next to a parallel array of per-chunk boxes of
 * non-air blocks in chunk-local x/z and world y. refreshBounds merges these boxes into one
 * world-space box, used, and tells the owning pod when it changes. New chunks come from
 * createEmptyChunk, then createChunk, then attachChunk; block edits adjust the per-chunk boxes
 * through blockChanged, and growAround adds empty neighbouring chunks. Subclasses supply the light
 * engine and the work of removing a chunk from the level.
 */
package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.ActingBlockEntity;
import dev.samp.sampphysics.pod.Pod;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public abstract class Zone implements PodZone {
    /**
     * Zone grid position: the zone's first chunk x is zoneCoords.x() << sizeShift, and z likewise.
     */
    public final ChunkPos zoneCoords;
    protected final PodGrid container;
    /**
     * With sizeShift 3 a zone is 8 by 8 chunks, and zoneCoords (2, -1) spans chunk x 16..23 and
     * chunk z -8..-1.
     */
    protected final int sizeShift;
    protected final Map<BlockPos, ActingBlockEntity> actors;
    protected ResourceKey<Biome> biomeKey;
    protected boolean growing;
    private final Pod owner;
    /**
     * Indexed by slotIndex; a null entry means that slot has no chunk.
     */
    private final HiddenChunkHolder[] holders;
    /**
     * Same indexing as holders; a null entry marks a chunk with no non-air blocks, or no chunk in
     * that slot.
     */
    private final BlockBounds[] chunkBoxes;
    /**
     * Chunks in the order they were attached; the iteration methods walk this list, not the array.
     */
    private final List<HiddenChunkHolder> held;
    /**
     * World-space union of the chunk boxes; null when no chunk holds a block.
     */
    @Nullable private BlockBounds used;

    protected Zone(PodGrid container, int zoneX, int zoneZ, int sizeShift, Pod owner) {
        this.container = container;
        this.sizeShift = sizeShift;
        this.owner = owner;
        this.zoneCoords = new ChunkPos(zoneX, zoneZ);
        this.actors = new Object2ObjectOpenHashMap<>();
        this.biomeKey = Biomes.PLAINS;
        this.growing = true;
        this.holders = new HiddenChunkHolder[(1 << sizeShift) << sizeShift];
        this.chunkBoxes = new BlockBounds[holders.length];
        this.held = new ObjectArrayList<>();
    }

    @Override
    public void addEmptyChunk(ChunkPos levelChunk) {
        createEmptyChunk(levelChunk);
    }

    /**
     * The slot must lie within 0 to side-1 on both axes; slotIndex does not check this, and
     * duplicates are not checked either, so createChunk checks for an empty slot before calling
     * here.
     */
    public void attachChunk(ChunkPos slot, HiddenChunkHolder holder, boolean lightUp) {
        if (holder == null) {
            throw new IllegalArgumentException("a zone chunk holder is required");
        }
        held.add(holder);
        int index = slotIndex(slot);
        holders[index] = holder;
        // An empty chunk gets no box, so no full 16x16 scan is done for it.
        chunkBoxes[index] = holder.getChunk().isEmpty() ? null : scan(holder.getChunk());
        refreshBounds();
    }

    public Iterable<ActingBlockEntity> blockActors() {
        return actors.values();
    }

    public void blockChanged(HiddenChunkHolder holder, int inX, int y, int inZ,
            BlockState was, BlockState now) {
        // Bounds are tracked only on the server, matching refreshBounds.
        if (owner.getLevel().isClientSide()) {
            return;
        }
        int index = slotIndex(relativeChunk(holder.getPos()));
        BlockBounds box = chunkBoxes[index];
        // Placing a block on air can only grow the box, so the new block is added to it, or
        // becomes a one-block box if the chunk had none.
        if (was.isAir() && !now.isAir()) {
            if (box != null) {
                box.include(inX, y, inZ);
            } else {
                chunkBoxes[index] = new BlockBounds(inX, y, inZ, inX, y, inZ);
            }
        } else if (!was.isAir() && now.isAir() && box != null
                && (inX == box.minX || inX == box.maxX
                || y == box.minY || y == box.maxY
                || inZ == box.minZ || inZ == box.maxZ)) {
            // The rescan gives null if the chunk is now all air; the merged used box is not
            // rebuilt here but only when refreshBounds runs.
            chunkBoxes[index] = scan(holder.getChunk());
        }
    }

    @Override
    public BlockPos center() {
        return middleBlock();
    }

    @Override
    public ChunkPos centerChunk() {
        return middleChunk();
    }

    @Override
    @Nullable
    public LevelChunk chunkAt(ChunkPos levelChunk) {
        return getChunk(relativeChunk(levelChunk));
    }

    @Nullable
    public HiddenChunkHolder chunkHolderAt(ChunkPos slot) {
        int side = 1 << sizeShift;
        // Slots outside the square give null instead of indexing the array.
        boolean inside = slot.x() >= 0 && slot.x() < side
                && slot.z() >= 0 && slot.z() < side;
        return inside ? holders[slotIndex(slot)] : null;
    }

    @Override
    public Iterable<LevelChunk> chunks() {
        // Returns a new list each call, so the caller may keep it while chunks are added.
        List<LevelChunk> chunks = new ArrayList<>(held.size());
        for (HiddenChunkHolder holder : held) {
            chunks.add(holder.getChunk());
        }
        return chunks;
    }

    @Override
    public boolean contains(Vec3 spot) {
        // Only x and z are tested; height never excludes a point.
        return contains(spot.x(), spot.z());
    }

    public boolean contains(Vector3dc spot) {
        return contains(spot.x(), spot.z());
    }

    public boolean contains(ChunkPos column) {
        // The arithmetic shift floors negative values, so chunk x -3 with sizeShift 3 gives -1 and
        // lies in zone x -1.
        return column.x() >> sizeShift == zoneCoords.x()
                && column.z() >> sizeShift == zoneCoords.z();
    }

    public boolean contains(double blockX, double blockZ) {
        // The 4 added to the shift turns chunks into blocks (16 per chunk); with sizeShift 3, zone
        // x 2 covers block x from 256 up to but not including 384.
        int shift = sizeShift + 4;
        return blockX >= zoneCoords.x() << shift
                && blockX < (zoneCoords.x() + 1) << shift
                && blockZ >= zoneCoords.z() << shift
                && blockZ < (zoneCoords.z() + 1) << shift;
    }

    public void createEmptyChunk(ChunkPos at) {
        Level level = container.getLevel();
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        // setAll calls the lambda once per index, so each section gets its own air and biome
        // containers, all filled with biomeKey.
        Arrays.setAll(sections, index -> airSection(biomes, biomes.getOrThrow(biomeKey)));
        LevelChunk made = emptyChunk(level, at, sections);
        // lightUp is true, so the subclass starts lighting for the new chunk.
        createChunk(at, made, true);
        ZoneChunkExtras.tellLoaded(made);
    }

    public Pod owningPod() {
        return owner;
    }

    @Override
    public @Nullable BoundingBox usedBlocks() {
        // A missing box, or one with minX above maxX, is reported as no used blocks.
        return used == null || used.minX > used.maxX ? null : used.boundingBox();
    }

    @Override
    public void forEachUsedSpot(Consumer<BlockPos> visit) {
        // One mutable position is reused for every call, so a consumer that keeps a position must
        // copy it first.
        BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
        for (HiddenChunkHolder holder : held) {
            BlockBounds box = chunkBoxes[slotIndex(relativeChunk(holder.getPos()))];
            // Each chunk's box is walked in its own chunk's world offset, so air between chunks'
            // boxes is skipped, while air inside a box is still visited.
            if (box != null && box != BlockBounds.NONE) {
                int baseX = holder.getPos().getMinBlockX();
                int baseZ = holder.getPos().getMinBlockZ();
                for (int x = box.minX; x <= box.maxX; x++) {
                    for (int y = box.minY; y <= box.maxY; y++) {
                        for (int z = box.minZ; z <= box.maxZ; z++) {
                            visit.accept(spot.set(x + baseX, y, z + baseZ));
                        }
                    }
                }
            }
        }
    }

    public BlockBounds getBoundingBox() {
        // Callers get the NONE sentinel rather than null; ServerZone.breakAllBlocks checks for it.
        return used == null ? BlockBounds.NONE : used;
    }

    @Nullable
    public LevelChunk getChunk(ChunkPos slot) {
        HiddenChunkHolder holder = chunkHolderAt(slot);
        return holder == null ? null : holder.getChunk();
    }

    public abstract LevelLightEngine getLightEngine();

    public void growAround(BlockPos changed) {
        if (!growing) {
            return;
        }
        // The block two steps away in each of the six directions is tested; up and down stay in
        // the block's own column, so the block's own chunk is created too if missing, and a block
        // at local x 14 reaches x 16 in the next chunk to the east.
        for (Direction side : Direction.values()) {
            ChunkPos near = ChunkPos.containing(changed.relative(side, 2));
            // Chunks outside the zone are never created, so growth stops at the zone edge.
            if (contains(near) && getChunk(relativeChunk(near)) == null) {
                createEmptyChunk(near);
            }
        }
    }

    public Collection<HiddenChunkHolder> heldChunks() {
        return held;
    }

    @Nullable
    public HiddenChunkHolder holderOfLevelChunk(int chunkX, int chunkZ) {
        // Same result as relativeChunk followed by chunkHolderAt, without making ChunkPos objects.
        int slotX = chunkX - (zoneCoords.x() << sizeShift);
        int slotZ = chunkZ - (zoneCoords.z() << sizeShift);
        int side = 1 << sizeShift;
        return slotX >= 0 && slotX < side && slotZ >= 0 && slotZ < side
                ? holders[slotZ << sizeShift | slotX] : null;
    }

    @Override
    public LevelAccessor localBlocks() {
        // Makes a new view on every call.
        return new CenteredZoneAccess(this);
    }

    public BlockPos middleBlock() {
        ChunkPos middle = middleChunk();
        Level level = owner.getLevel();
        return new BlockPos(
                middle.getMinBlockX() + 8,
                (level.getMinY() + level.getMaxY()) / 2,
                middle.getMinBlockZ() + 8);
    }

    public ChunkPos middleChunk() {
        // With sizeShift 3, half is 4, so zone (2, -1) has middle chunk (20, -4).
        int half = 1 << (sizeShift - 1);
        return new ChunkPos((zoneCoords.x() << sizeShift) + half,
                (zoneCoords.z() << sizeShift) + half);
    }

    public void noteBlockChange(BlockPos spot, BlockState now) {
        if (owner.getLevel().getBlockEntity(spot) instanceof ActingBlockEntity actor) {
            // The key is made immutable because the caller may pass a mutable position; any other
            // block entity, or none, drops the entry.
            actors.put(spot.immutable(), actor);
        } else {
            actors.remove(spot);
        }
    }

    public void onRemove() {
        for (HiddenChunkHolder holder : held) {
            LevelChunk gone = holder.getChunk();
            // Each chunk is marked unloaded before the subclass detaches it.
            gone.setLoaded(false);
            detachChunk(gone);
        }
        held.clear();
        used = null;
    }

    protected abstract void detachChunk(LevelChunk gone);

    public void refreshBounds() {
        if (owner.getLevel().isClientSide()) {
            return;
        }
        BlockBounds before = used;
        // used is cleared instead of changed in place, so the old object in before stays intact
        // for the comparison below.
        used = null;
        BlockBounds shifted = new BlockBounds(0, 0, 0, 0, 0, 0);
        for (HiddenChunkHolder holder : held) {
            ChunkPos at = holder.getPos();
            BlockBounds box = chunkBoxes[slotIndex(relativeChunk(at))];
            if (box == null) {
                continue;
            }
            // The scratch box gets each chunk box moved by the chunk's min block x/z, turning
            // local x/z into world x/z; y is already world.
            shifted.set(box).shift(at.getMinBlockX(), 0, at.getMinBlockZ());
            if (used != null) {
                used.include(shifted);
            } else {
                // The first box is copied so used never shares the scratch object.
                used = new BlockBounds(shifted);
            }
        }
        // The owner is told whenever the box differs, including a change to or from null.
        if (!Objects.equals(before, used)) {
            owner.zoneResized();
        }
    }

    public ChunkPos relativeChunk(ChunkPos levelChunk) {
        // Inverse of absoluteChunk: with sizeShift 3 and zone (2, -1), level chunk (18, -5) is
        // slot (2, 3).
        return new ChunkPos(
                levelChunk.x() - (zoneCoords.x() << sizeShift),
                levelChunk.z() - (zoneCoords.z() << sizeShift));
    }

    public void setBounds(BlockBounds given) {
        // The existing object is updated in place and owner.zoneResized is not called.
        if (used != null) {
            used.set(given);
        } else {
            used = new BlockBounds(given);
        }
    }

    public void tick() {
    }

    protected ChunkPos absoluteChunk(ChunkPos slot) {
        return new ChunkPos(slot.x() + (zoneCoords.x() << sizeShift),
                slot.z() + (zoneCoords.z() << sizeShift));
    }

    protected void createChunk(ChunkPos at, LevelChunk chunk, boolean lightUp) {
        if (!contains(at)) {
            throw new IllegalArgumentException("chunk " + at + " is outside the zone at "
                    + zoneCoords);
        }
        ChunkPos slot = relativeChunk(at);
        if (chunkHolderAt(slot) != null) {
            throw new IllegalStateException("zone already has a chunk at " + at);
        }
        // The holder is made with this zone's light engine, so the abstract getLightEngine must
        // already work when chunks are created.
        attachChunk(slot, HiddenChunkHolder.create(chunk.getLevel(), at, getLightEngine(), chunk),
                lightUp);
    }

    static LevelChunkSection airSection(Registry<Biome> biomes, Holder<Biome> fill) {
        PalettedContainer<BlockState> states = new PalettedContainer<>(
                Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY));
        // The section has one block container filled with air and one biome container filled with
        // the given biome.
        return new LevelChunkSection(states,
                new PalettedContainer<>(fill, Strategy.createForBiomes(biomes.asHolderIdMap())));
    }

    static LevelChunk emptyChunk(Level level, ChunkPos at, LevelChunkSection[] sections) {
        // Fresh block and fluid tick containers, no upgrade data and zero inhabited time.
        return new LevelChunk(level, at, UpgradeData.EMPTY, new LevelChunkTicks(), new LevelChunkTicks(),
                0L, sections, null, null);
    }

    // Smallest box holding every non-air block, in chunk-local x/z and world y; null when the chunk is all air.
    @Nullable
    private static BlockBounds scan(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        BlockBounds box = null;
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // Missing or all-air sections are skipped without looping over their blocks.
            if (section == null || section.hasOnlyAir()) {
                continue;
            }
            // World y of the section's bottom; a section at section y -4 starts at world y -64.
            int bottom = chunk.getSectionYFromSectionIndex(index) << 4;
            for (int dy = 0; dy < 16; dy++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        if (section.getBlockState(dx, dy, dz).isAir()) {
                            continue;
                        }
                        if (box == null) {
                            box = new BlockBounds(dx, bottom + dy, dz, dx, bottom + dy, dz);
                        } else {
                            box.include(dx, bottom + dy, dz);
                        }
                    }
                }
            }
        }
        return box;
    }

    // Row-major slot index: z picks the row, x the column.
    private int slotIndex(ChunkPos slot) {
        // With sizeShift 3, slot (5, 2) is index 2 << 3 | 5 = 21.
        return slot.z() << sizeShift | slot.x();
    }
}
