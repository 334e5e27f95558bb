package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.BlockValues;
import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.bridge.NativeScene;
import dev.samp.sampphysics.physics.blocks.BlockShapes;
import dev.samp.sampphysics.physics.blocks.BlockTable;
import dev.samp.sampphysics.physics.blocks.ShapeContexts;
import dev.samp.sampphysics.physics.reactions.Strikes;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Packed per-state cell info: flag bits in the low half and, in the high half, the code of the kind the physics
 * library was taught for that state.
 */
final class CellCodes {
    /** The state has a collision body. */
    static final int BODY = 1;
    /** The state fills its whole cell. */
    static final int FULL = 2;
    /** The state is wet or has a strike reaction. */
    static final int SURFACE = 4;
    /** Set on every made info, so 0 means not yet made. */
    private static final int KNOWN = 8;
    /** The kind code sits above these low bits. */
    private static final int CODE_SHIFT = 16;
    /**
     * The high 16 bits hold the kind code, and the low 16 bits hold the flags.
     */
    private static final int CODE_MASK = 0xFFFF0000;
    private static final int MOST_CODES = 0xFFFF;
    /** Codes kept back from refreshes, so states met for the first time can still get one. */
    private static final int KEPT_FOR_FIRST_MEETINGS = 0x2000;

    private final NativeScene library;
    private final BlockGetter blocks;
    private final AloneAtOrigin alone;

    /** Info per block state, indexed by the state's registry id. */
    private final int[] byState = new int[Block.BLOCK_STATE_REGISTRY.size()];
    /** Info for states without an id inside {@link #byState}. */
    private final Reference2IntOpenHashMap<BlockState> unlisted = new Reference2IntOpenHashMap<>();
    /** Code per kind already taught to the library. */
    private final Object2IntOpenHashMap<Kind> kinds = new Object2IntOpenHashMap<>();
    /** Box buffer, six values per box, reused while a new kind is built. */
    private double[] boxes = new double[6 * 8];
    /** The last code handed out. */
    private int lastCode;
    /** Whether the warning about running out of codes has been logged. */
    private boolean outOfCodes;

    CellCodes(NativeScene library, BlockGetter blocks) {
        this.library = library;
        this.blocks = blocks;
        alone = new AloneAtOrigin(blocks);
    }

    /** Combines {@code burial} with the kind code from {@code info}. */
    static int cell(int burial, int info) {
        // & binds tighter than |, so this is burial | (info & CODE_MASK). For example, burial 0x5
        // with info 0x0003000B gives 0x00030005.
        return burial | info & CODE_MASK;
    }

    /** The packed info for a state, made on first use. */
    int info(BlockState state) {
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        // A negative or too-large id goes to the map instead of the array.
        if (id < 0 || id >= byState.length) {
            return unlisted.computeIfAbsent(state, unused -> make(state));
        }
        int known = byState[id];
        // 0 means not made yet. Every made info carries KNOWN, so a made info is never 0, even
        // with no other flags and code 0.
        if (known == 0) {
            known = make(state);
            byState[id] = known;
        }
        return known;
    }

    /**
     * Remakes every known info and returns the states whose info changed.
     */
    Set<BlockState> refresh() {
        var changed = new ReferenceOpenHashSet<BlockState>();
        // Only infos already made are remade. The rest stay 0 and are made on first use.
        for (int id = 0; id < byState.length; id++) {
            if (byState[id] != 0) {
                var state = Block.BLOCK_STATE_REGISTRY.byId(id);
                int now = remake(state, byState[id]);
                if (now != byState[id]) {
                    byState[id] = now;
                    changed.add(state);
                }
            }
        }
        for (var known : unlisted.reference2IntEntrySet()) {
            int now = remake(known.getKey(), known.getIntValue());
            if (now != known.getIntValue()) {
                // Only the value changes, not the map's structure, so it is set while iterating.
                known.setValue(now);
                changed.add(known.getKey());
            }
        }
        return changed;
    }

    // ================ internals ================

    /** The code of a state's kind, teaching the library the kind if it has not been seen. */
    private int code(BlockState state, boolean wet, int reaction) {
        var kind = kindOf(state);
        // -1 marks a missing kind, because 0 is a real code that empty shapes get and that is
        // cached like any other.
        int known = kinds.getOrDefault(kind, -1);
        if (known >= 0) {
            return known;
        }
        int made = newCode(kind, wet, reaction);
        kinds.put(kind, made);
        return made;
    }

    /** The state together with its wetness, reaction and table values. */
    private Kind kindOf(BlockState state) {
        BlockValues values = BlockTable.of(state);
        // Kinds compare by state and values together, so a changed table value gives a new kind
        // and a new code.
        return new Kind(state, BlockShapes.isWet(state), Strikes.codeFor(state), values.grip(), values.fill(), values.bounce());
    }

    /** Builds a state's flags and kind code. */
    private int make(BlockState state) {
        boolean wet = BlockShapes.isWet(state);
        int reaction = Strikes.codeFor(state);
        int flags = KNOWN;
        if (wet || reaction != 0) {
            flags |= SURFACE;
        }
        if (BlockShapes.hasBody(blocks, state)) {
            flags |= BODY;
        }
        if (BlockShapes.fillsCell(blocks, state)) {
            flags |= FULL;
        }
        // The code must stay within 0xFFFF to fit in the high half after the shift.
        return cell(flags, code(state, wet, reaction) << CODE_SHIFT);
    }

    /** Teaches the library a kind and returns its new code: a wet kind is one full-cell box, any other is its shape
     * read alone at the origin, clamped to the cell. An empty shape gets code 0 and teaches nothing. */
    private int newCode(Kind kind, boolean wet, int reaction) {
        var state = kind.state();
        int count;
        if (wet) {
            // A wet kind is always one box from 0 to 1 on every axis, whatever its shape.
            boxes[0] = boxes[1] = boxes[2] = 0;
            boxes[3] = boxes[4] = boxes[5] = 1;
            count = 1;
        } else {
            var shape = alone.shapeOf(state);
            if (shape.isEmpty()) {
                return 0;
            }
            // A one-element array, because the lambda cannot assign a local variable.
            int[] found = new int[]{0};
            shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
                int at = found[0] * 6;
                // The buffer doubles whenever the next box would run past its end. It starts with
                // room for 8 boxes.
                if (at + 6 > boxes.length) {
                    boxes = Arrays.copyOf(boxes, boxes.length * 2);
                }
                // Boxes are clamped to the cell, so a box from -0.5 to 1.5 on x is sent as 0 to 1.
                boxes[at] = Math.max(x0, 0);
                boxes[at + 1] = Math.max(y0, 0);
                boxes[at + 2] = Math.max(z0, 0);
                boxes[at + 3] = Math.min(x1, 1);
                boxes[at + 4] = Math.min(y1, 1);
                boxes[at + 5] = Math.min(z1, 1);
                found[0]++;
            });
            count = found[0];
        }
        // Codes start at 1, leaving 0 for empty shapes.
        int code = ++lastCode;
        library.kind(code, wet, reaction, kind.grip(), kind.fill(), kind.bounce(), boxes, count);
        return code;
    }

    /** Remakes a state's info; once the codes outside the kept stock are used up, a state whose kind is new keeps
     * {@code before} and a warning is logged once. */
    private int remake(BlockState state, int before) {
        // Refreshes stop making new kinds once lastCode reaches 0xFFFF - 0x2000. Kinds already
        // taught are still remade, and the remaining codes are left for info calls that meet a
        // state for the first time.
        if (lastCode >= MOST_CODES - KEPT_FOR_FIRST_MEETINGS && !kinds.containsKey(kindOf(state))) {
            if (!outOfCodes) {
                outOfCodes = true;
                Engine.LOGGER.warn("Too many block value changes in this level for the physics library to take more before a restart, later ones apply after it");
            }
            // The state keeps its previous info and code, and the warning is logged only once per
            // instance.
            return before;
        }
        return make(state);
    }

    /** What the library is taught about a state: the state, whether it is wet, its reaction and the table's values. */
    private record Kind(BlockState state, boolean wet, int reaction, double grip, double fill, double bounce) {}

    /**
     * A view of the world with exactly one block in it, the one being read, standing at the origin, so a state's
     * shape is read independent of its neighbours. Height and minimum Y come from the real world.
     */
    private static final class AloneAtOrigin implements BlockGetter {
        private final BlockGetter world;
        /**
         * Set only during shapeOf and put back to air afterwards.
         */
        private BlockState only = Blocks.AIR.defaultBlockState();

        AloneAtOrigin(BlockGetter world) {
            this.world = world;
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos at) {
            // No block entity anywhere, so a shape is read as if the block has none.
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos at) {
            // Every other position is air, so shapes that depend on neighbours see none.
            return BlockPos.ZERO.equals(at) ? only : Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos at) {
            return BlockPos.ZERO.equals(at) ? only.getFluidState() : Fluids.EMPTY.defaultFluidState();
        }

        @Override
        public int getHeight() {
            return world.getHeight();
        }

        @Override
        public int getMinY() {
            return world.getMinY();
        }

        /** The state's shape alone at the origin: a {@link PodBlock}'s own body shape if it gives one, otherwise its
         * collision shape. */
        VoxelShape shapeOf(BlockState state) {
            only = state;
            // A PodBlock whose bodyShape returns null falls back to the collision shape.
            var own = state.getBlock() instanceof PodBlock block ? block.bodyShape(this, state) : null;
            var shape = own != null
                ? own
                : state.getCollisionShape(this, BlockPos.ZERO, ShapeContexts.LONE);
            only = Blocks.AIR.defaultBlockState();
            return shape;
        }
    }
}
