package dev.samp.sampphysics.pod.split;

import dev.samp.sampphysics.EngineOptions;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.RemovalKind;
import dev.samp.sampphysics.pod.build.Assembly;
import dev.samp.sampphysics.zone.HiddenChunkHolder;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Watches a pod for block breaks that disconnect it, and turns each piece that
 * is no longer attached into a pod of its own.
 *
 * A breadth-first fill from the first placed block gives every solid block its
 * distance from that seed. When blocks break, the deeper blocks next to them
 * start new pieces that spread outward; pieces that meet are merged, and any
 * piece left over once the search is done is split off.
 */
public class SplitDetector {
    /**
     * These are static, so a listener registered once hears splits from every pod.
     */
    private final static Collection<Listener> LISTENERS = new ObjectArraySet<>();

    /**
     * Directions come in opposite pairs (even index, then odd), so i ^ 1 is the reverse of
     * direction i. Index 6 is (1, 1, 0) and index 7 is (-1, -1, 0). Reordering entries breaks the
     * skip in reseed.
     */
    private static final int[] STEP_X = {1, -1, 0, 0, 0, 0, 1, -1, 1, -1, 1, -1, 1, -1, 0, 0, 0, 0};
    private static final int[] STEP_Y = {0, 0, 1, -1, 0, 0, 1, -1, -1, 1, 0, 0, 0, 0, 1, -1, -1, 1};
    private static final int[] STEP_Z = {0, 0, 0, 0, 1, -1, 0, 0, 0, 0, 1, -1, -1, 1, 1, -1, 1, -1};
    private static final int TOUCHING = STEP_X.length; // six faces, then twelve edge neighbours

    /** Read position after which the consumed front of the queue is dropped */
    private static final int COMPACT_AFTER = 4096;

    private final LivePod pod;

    /** Depth of each block, one array per chunk section */
    private final Long2ObjectOpenHashMap<short[]> depths;

    /** The piece number of each loose block */
    private final Long2IntOpenHashMap pieceOf;
    /** Maps the piece numbers in {@link #pieceOf} to the piece they were merged into */
    private final IntArrayList pieceIds;

    private final LongArrayList queue;
    private final LongArrayList broken;
    /** Blocks to fill again once the cooling pass is done */
    private final LongArrayList later;
    private final BlockPos.MutableBlockPos probe;

    /** Next queue slot to read, the part before it has already been read */
    private int head;
    /** True once the fill queue has run dry */
    private boolean cooling;
    /** Whether the fill has been seeded at all */
    private boolean seeded;
    /** Set once the fill has run dry for the first time */
    private boolean firstPassDone;
    /** Occupied blocks, used to tell whether every block ended up loose */
    private int solids;

    /** Set on a pod born from a split */
    @Nullable
    private UUID parent;
    @Nullable
    private Pose poseBefore;

    public SplitDetector(LivePod pod) {
        this.pod = pod;
        this.depths = new Long2ObjectOpenHashMap<>();
        this.pieceOf = new Long2IntOpenHashMap();
        this.pieceIds = new IntArrayList();
        this.queue = new LongArrayList();
        this.broken = new LongArrayList();
        this.later = new LongArrayList();
        this.probe = new BlockPos.MutableBlockPos();
    }

    public void bornFrom(LivePod from, Pose before) {
        this.parent = from.id();
        this.poseBefore = before;
    }

    public void forgetParent() {
        this.parent = null;
        this.poseBefore = null;
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    @Nullable
    public UUID parent() {
        return parent;
    }

    @Nullable
    public Pose poseBefore() {
        return poseBefore;
    }

    /** Only records the break; what is left hanging is found during later ticks */
    public void solidBroken(BlockPos pos) {
        // Kept in step with placed(), which counts every placement, including ones that cancel a
        // break.
        solids--;
        broken.add(pos.asLong());
    }

    public void solidPlaced(BlockPos pos) {
        placed(pos.asLong());
    }

    public void tick() {
        for (int steps = EngineOptions.SPLIT_CHECK_STEPS.asWholeNumber(); steps-- > 0; ) {
            if (!cooling) fill();
            // Stops early for this tick once the search has nothing left to check. A fill that
            // runs dry hands over to cooling in the same step.
            if (cooling && cool()) return;
        }
    }

    private static int cell(long pos) {
        // Packs the block's place inside its 16x16x16 section into 0..4095, with x in bits 0-3, z
        // in bits 4-7 and y in bits 8-11. For example, x=17, y=-1, z=3 gives 1 + 3*16 + 15*256 =
        // 3889.
        return (BlockPos.getX(pos) & 15) | ((BlockPos.getZ(pos) & 15) << 4) | ((BlockPos.getY(pos) & 15) << 8);
    }

    private void clearQueue() {
        queue.clear();
        head = 0;
    }

    /**
     * One step of the disconnection search, which spreads pieces outward from
     * broken blocks
     *
     * @return true when there is nothing left to check, false otherwise
     */
    private boolean cool() {
        if (queued()) {
            coolNext();
        } else if (!broken.isEmpty()) {
            reseed();
        } else if (!later.isEmpty()) {
            // Hand the deferred blocks back to the fill
            clearQueue();
            queue.addAll(later);
            later.clear();
            cooling = false;
        } else {

            // The search is done, split off whatever is still loose
            firstPassDone = true;

            // Nothing left loose, so the search is idle until the next break or placement.
            if (pieceOf.isEmpty()) return true;

            split();
        }

        return false;
    }

    private void coolNext() {
        long from = takeFirst();
        short depth = depthAt(from);
        // A depth of 0 means the block was already cleared, for example when it was queued twice,
        // so it spreads nothing.
        if (depth == 0) return;

        int piece = pieceIds.getInt(pieceOf.get(from));

        for (int i = 0; i < TOUCHING; i++) {
            long next = BlockPos.offset(from, STEP_X[i], STEP_Y[i], STEP_Z[i]);
            if (!solidAt(next)) continue;

            // Two pieces meet, merge the other into this one, with every piece already merged into it
            int other = pieceOf.containsKey(next) ? pieceIds.getInt(pieceOf.get(next)) : piece;
            if (other != piece)
                for (int k = 0; k < pieceIds.size(); k++) if (pieceIds.getInt(k) == other) pieceIds.set(k, piece);

            short nextDepth = depthAt(next);
            if (nextDepth == 0) continue;

            // Deeper blocks depended on this one and join its piece
            if (nextDepth > depth) {
                queue.add(next);
                pieceOf.put(next, piece);
            } else {
                // Shallower ones fill this area again afterwards
                later.add(next);
            }
        }

        // Cleared so the fill can give it a new depth
        setDepth(from, (short) 0);
    }

    private short depthAt(long pos) {
        short[] section = depths.get(SectionPos.asLong(BlockPos.getX(pos) >> 4, BlockPos.getY(pos) >> 4, BlockPos.getZ(pos) >> 4));

        return section == null ? (short) 0 : section[cell(pos)];
    }

    /**
     * One step of the breadth-first fill that gives each solid block its
     * distance from the seed
     */
    private void fill() {
        if (queued()) {
            long from = takeFirst();
            short depth = depthAt(from);
            if (depth != 0) {
                for (int i = 0; i < TOUCHING; i++) {
                    long next = BlockPos.offset(from, STEP_X[i], STEP_Y[i], STEP_Z[i]);
                    if (solidAt(next) && depthAt(next) == 0) {
                        setDepth(next, (short) (depth + 1));
                        // Reached by the fill, so it is no longer loose
                        pieceOf.remove(next);
                        queue.add(next);
                    }
                }
            }
        }

        if (!queued()) {
            firstPassDone = true;
            cooling = true;
            // Blocks the fill never reached are split off
            if (!pieceOf.isEmpty()) split();
        }
    }

    /** Whether a solid neighbour, other than the one in the skipped direction, is shallower than this block */
    private boolean hasCoolerNeighbour(long pos, int skipped) {
        short own = depthAt(pos);
        for (int i = 0; i < TOUCHING; i++) {
            if (i == skipped) continue;
            long near = BlockPos.offset(pos, STEP_X[i], STEP_Y[i], STEP_Z[i]);
            if (!solidAt(near)) continue;
            short depth = depthAt(near);
            if (depth != 0 && depth < own) return true;
        }
        return false;
    }

    private void placed(long pos) {
        solids++;

        if (!seeded) {
            seeded = true;
            // The seed gets depth 1 because 0 means unreached or unknown.
            setDepth(pos, (short) 1);
            queue.add(pos);
            // Slot 0 is the piece number of blocks placed loose before the first fill is done.
            pieceIds.add(0);
            return;
        }

        // Placing a block where one broke since the last check cancels the break
        int wasBroken = broken.indexOf(pos);
        if (wasBroken >= 0) {
            broken.removeLong(wasBroken);
            return;
        }

        // The depths of the touching blocks are read without checking that they are solid.
        int coolest = Integer.MAX_VALUE;
        for (int i = 0; i < TOUCHING; i++) {
            short depth = depthAt(BlockPos.offset(pos, STEP_X[i], STEP_Y[i], STEP_Z[i]));
            if (depth != 0 && depth < coolest) coolest = depth;
        }
        if (coolest == Integer.MAX_VALUE) {
            // Touches no reached block; before the first fill is done it counts as loose
            if (!firstPassDone) pieceOf.put(pos, 0);
            return;
        }

        // A new block sits one step deeper than its shallowest reached neighbour.
        setDepth(pos, (short) (coolest + 1));
        // While cooling the fill resumes from here afterwards, otherwise right away
        if (cooling) later.add(pos);
        else queue.add(pos);
    }

    private boolean queued() {
        return head < queue.size();
    }

    /**
     * Starts a new piece at each deeper solid next to a broken block, unless
     * that solid still has another shallower neighbour, then clears the broken
     * blocks' depths
     */
    private void reseed() {
        for (int b = 0; b < broken.size(); b++) {
            long from = broken.getLong(b);
            short depth = depthAt(from);
            if (depth != 0) {
                for (int i = 0; i < TOUCHING; i++) {
                    long next = BlockPos.offset(from, STEP_X[i], STEP_Y[i], STEP_Z[i]);
                    short nextDepth = depthAt(next);
                    if (!solidAt(next) || nextDepth == 0 || nextDepth <= depth) continue;
                    // Still held from another side
                    if (hasCoolerNeighbour(next, i ^ 1)) continue;
                    queue.add(next);
                    int piece = pieceIds.size();
                    // Each new piece first maps to its own number in pieceIds.
                    pieceOf.put(next, piece);
                    pieceIds.add(piece);
                }
            }

            setDepth(from, (short) 0);
        }

        broken.clear();
    }

    /**
     * Resets the search and seeds it again from the given blocks
     *
     * @param blocks the pod's new blocks
     */
    private void restartFrom(List<BlockPos> blocks) {
        cooling = false;
        seeded = false;
        firstPassDone = false;
        solids = 0;
        later.clear();
        clearQueue();
        broken.clear();
        // Old depths are cleared first, so placed() seeds at the first block and measures the rest
        // from it again. solids is recounted by placed().
        for (BlockPos pos : blocks) setDepth(pos.asLong(), (short) 0);
        for (BlockPos pos : blocks) placed(pos.asLong());
    }

    private void setDepth(long pos, short depth) {
        int x = BlockPos.getX(pos);
        int z = BlockPos.getZ(pos);

        HiddenChunkHolder holder = pod.zone().holderOfLevelChunk(x >> 4, z >> 4);
        // Blocks outside a loaded chunk of the zone or outside its section range keep no depth,
        // and depthAt reports 0 for them.
        if (holder == null) return;

        LevelChunk chunk = holder.getChunk();

        int sectionY = BlockPos.getY(pos) >> 4;

        int offset = sectionY - chunk.getMinSectionY();
        if (offset < 0 || offset >= chunk.getSectionsCount()) return;

        long section = SectionPos.asLong(x >> 4, sectionY, z >> 4);
        short[] cells = depths.get(section);
        if (cells == null) {
            // One depth per cell of a 16x16x16 section, matching the range of cell().
            cells = new short[4096];
            depths.put(section, cells);
        }

        cells[cell(pos)] = depth;
    }

    private boolean solidAt(long pos) {
        return !pod.getLevel().getBlockState(probe.set(pos)).isAir();
    }

    /** Turns the loose pieces into pods of their own; if every block is loose, the largest piece stays */
    private void split() {
        Int2ObjectOpenHashMap<List<BlockPos>> pieces = new Int2ObjectOpenHashMap<>();

        // Group the loose blocks by the piece they were merged into
        for (long key : pieceOf.keySet()) {
            int piece = pieceIds.getInt(pieceOf.get(key));
            List<BlockPos> blocks = pieces.get(piece);
            if (blocks == null) {
                blocks = new ObjectArrayList<>();
                pieces.put(piece, blocks);
            }

            blocks.add(BlockPos.of(key));
        }

        // The whole pod is one loose piece, so nothing leaves. Depths are rebuilt from that piece
        // instead.
        if (pieces.size() == 1 && solids == pieces.values().iterator().next().size()) {
            // Every block is in one piece, so nothing splits off; start over from it
            restartFrom(pieces.values().iterator().next());
            pieces.clear();
        } else {
            // When no block is attached to the seed, the biggest piece stays
            int off = 0;
            for (List<BlockPos> blocks : pieces.values()) off += blocks.size();

            // Several pieces and nothing attached to the seed. The strict > in the reduce means
            // that on a tie the piece met first in the map's iteration stays.
            if (off != 0 && off == solids) {
                Int2ObjectMap.Entry<List<BlockPos>> kept = pieces.int2ObjectEntrySet().stream()
                        .reduce((best, other) -> other.getValue().size() > best.getValue().size() ? other : best)
                        .orElseThrow();

                restartFrom(kept.getValue());
                pieces.remove(kept.getIntKey());
            }
        }

        pieceOf.clear();

        // Piece numbers restart with slot 0 reserved for early loose blocks.
        pieceIds.clear();
        pieceIds.add(0);

        Level level = pod.getLevel();

        for (List<BlockPos> blocks : pieces.values()) {
            // The bounds reach one block past the piece on every side.
            BlockBounds bounds = BlockBounds.around(blocks).grow(1, 1, 1);

            // Listeners are shared by every detector and run before the piece is built.
            for (Listener listener : LISTENERS) listener.pieceLeaving(level, bounds, blocks);

            // The piece's first block is handed to Assembly.make as its own argument.
            LivePod piece = Assembly.make((ServerLevel) level, blocks.get(0), blocks, bounds);

            // A piece without mass is broken up and removed
            if (piece.weights().blockCentre() == null || piece.weights().blockKilograms() <= 0) {
                piece.zone().breakAllBlocks();
                Objects.requireNonNull(PodGrid.forLevel(level)).removePod(piece, RemovalKind.REMOVED);
            }
        }
    }

    /** Pops the next queued block, dropping the read front of the queue once it has grown large */
    private long takeFirst() {
        long first = queue.getLong(head++);

        // When the queue is fully read it is emptied outright.
        if (head == queue.size()) clearQueue();
        else if (head >= COMPACT_AFTER && head * 2 >= queue.size()) {
            queue.removeElements(0, head);
            head = 0;
        }

        return first;
    }

    @FunctionalInterface
    public interface Listener {
        /** Called before a loose piece is built into its own pod */
        void pieceLeaving(Level level, BlockBounds bounds, Collection<BlockPos> blocks);
    }
}
