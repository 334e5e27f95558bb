package dev.samp.sampphysics.pod.weight;

import dev.samp.sampphysics.api.PodBlock;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.BodyMaths;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.geometry.Vectors;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.physics.blocks.BlockShapes;
import dev.samp.sampphysics.physics.blocks.BlockTable;
import dev.samp.sampphysics.pod.LivePod;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Block mass is kept about blockCentre; follow copies it into the inherited fields the solver
 * reads.
 */
public final class PodWeight extends Mass {
    /** Below this many kilograms nothing is left. */
    private static final double NOTHING_LEFT = 1e-6;
    /** The whole block's own cube, for taking a partial piece's middle. */
    private static final AABB WHOLE_BLOCK = new AABB(0, 0, 0, 1, 1, 1);
    /** Each state's middle, indexed by block state id, so a weighing never asks the shape twice. */
    private static volatile AtomicReferenceArray<Vector3dc> middles;

    private final LivePod pod;

    /** Inertia of the blocks about {@link #blockCentre}. */
    private final Matrix3d blockSpread = new Matrix3d().zero();

    // Scratch values reused per call.
    private final Vector3d middle = new Vector3d();
    private final Vector3d offset = new Vector3d();
    private final Vector3d weighted = new Vector3d();
    private final Matrix3d oneBlock = new Matrix3d();
    private final Matrix3d outer = new Matrix3d();
    private final Matrix3d correction = new Matrix3d();

    private double blockKilograms;
    @Nullable private Vector3d blockCentre;

    /** What the solver last heard, to send only when something actually changed. */
    private double sentKilograms;
    @Nullable private Vector3d sentCentre;
    @Nullable private Matrix3d sentSpread;

    public PodWeight(LivePod pod) {
        this.pod = pod;
    }

    /** The blocks' centre of mass, or null before any block is weighed. */
    @Nullable public Vector3dc blockCentre() { return this.blockCentre; }

    /** Total mass of the blocks in kilograms. */
    public double blockKilograms() { return this.blockKilograms; }

    /** Whether no block mass is left. */
    public boolean blocksGone() {
        return this.blockKilograms <= 0;
    }

    /** Copies the block mass into the solver-facing mass and tells the solver when it changed. */
    public void follow(float shared) {
        // Nothing is sent before any block has been weighed.
        Vector3dc now = this.blockCentre;
        if (now == null) return;
        this.kilograms = this.blockKilograms;
        if (this.centre == null) this.centre = new Vector3d();
        // The centre ends up at the blocks' centre, so blocksOff is zero and the inertia is copied
        // as is.
        now.mul(this.kilograms, this.centre);
        this.centre.mul(1 / this.kilograms);
        this.spread.set(this.blockSpread);
        Vector3d blocksOff = this.centre.sub(now, this.offset);
        // Parallel axis shift, needed only when the two centres differ.
        if (blocksOff.lengthSquared() > 0) BodyMaths.addPointInertia(blocksOff, this.blockKilograms, this.spread);
        this.perKilogram = 1 / this.kilograms;
        this.spread.invert(this.spreadInverse);
        // The first call always reaches tellSolver because sentCentre is null. tellSolver then
        // creates the copies set below.
        if (this.kilograms != this.sentKilograms
            || !Objects.equals(this.sentCentre, this.centre)
            || !Objects.equals(this.sentSpread, this.spread)) tellSolver();
        // Updated only after tellSolver, which needs the previous sentCentre to work out the
        // drift.
        this.sentCentre.set(this.centre);
        this.sentSpread.set(this.spread);
        this.sentKilograms = this.kilograms;
    }

    /** Counts a zone from scratch: each block's weight at its middle point, turning about the middle of the lot.
     *  False when the total mass is negligible. */
    public boolean recount(BlockGetter blocks, BlockBounds zone) {
        // Two passes, because the inertia has to be taken about a centre the first pass finds.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Vector3d sum = new Vector3d();
        double total = 0;
        for (int x = zone.minX; x <= zone.maxX; x++)
            for (int y = zone.minY; y <= zone.maxY; y++)
                for (int z = zone.minZ; z <= zone.maxZ; z++) {
                    BlockState state = blocks.getBlockState(at.set(x, y, z));
                    if (BlockShapes.hasBody(blocks, state)) {
                        double kg = BlockTable.weightAt(blocks, at, state);
                        // Adds kg times the middle; dividing by total below gives the weighted
                        // centre.
                        sum.fma(kg, middleOf(blocks, state, x, y, z, this.middle));
                        total += kg;
                    }
                }
        // A negligible total returns false and leaves the previous mass untouched.
        if (total <= NOTHING_LEFT) return false;
        sum.div(total);
        Matrix3d turning = new Matrix3d().zero();
        for (int x = zone.minX; x <= zone.maxX; x++)
            for (int y = zone.minY; y <= zone.maxY; y++)
                for (int z = zone.minZ; z <= zone.maxZ; z++) {
                    BlockState state = blocks.getBlockState(at.set(x, y, z));
                    if (BlockShapes.hasBody(blocks, state)) {
                        middleOf(blocks, state, x, y, z, this.middle);
                        double kg = BlockTable.weightAt(blocks, at, state);
                        // The middle is overwritten with its offset from the centre, which is safe
                        // because the next block recomputes it.
                        addTurning(this.middle.sub(sum), kg, turning, BlockTable.spinWeightAt(blocks, at, state), this.oneBlock);
                    }
                }
        // Assigned only after both passes, so a zone with no mass never leaves half-counted
        // values.
        this.blockKilograms = total;
        this.blockCentre = sum;
        this.blockSpread.set(turning);
        return true;
    }

    /**
     * One block in or out ({@code kg} negative for out): adds its turning about the current centre, then moves
     * the centre to the new weighted middle and shifts the inertia to match.
     *
     * <p>{@code turnWeight} is the block's per-axis turning weight per kilogram, or null for a plain cube.
     */
    public void weighBlock(BlockGetter blocks, BlockState state, BlockPos at, double kg, @Nullable Vec3 turnWeight) {
        double before = this.blockKilograms;
        double after = before + kg;
        middleOf(blocks, state, at.getX(), at.getY(), at.getZ(), this.middle);
        // The first block starts the centre at its own middle, so its offset is zero.
        if (this.blockCentre == null) this.blockCentre = new Vector3d(this.middle);
        // Taken about the old centre. The shift below moves it to the new one. Negative kg takes
        // away the same terms.
        addTurning(this.offset.set(this.middle).sub(this.blockCentre), kg, this.blockSpread, turnWeight, this.oneBlock);
        // Only the mass is cleared; the centre and inertia keep their last values.
        if (after <= NOTHING_LEFT) {
            this.blockKilograms = 0;
            return;
        }
        this.blockKilograms = after;
        // Weighted mean: 2 kg at (0,0,0) plus 2 kg at (1,0,0) gives (0.5,0,0). This overwrites the
        // middle, which is not read again.
        this.weighted.set(this.blockCentre).mul(before).add(this.middle.mul(kg)).div(after);
        // The centre moved: shift the inertia to the new centre by the parallel axis rule.
        Vector3d shift = this.offset.set(this.weighted).sub(this.blockCentre);
        BodyMaths.fillOuter(shift, shift, this.outer);
        // I_new = I_old − m(|d|²E − d dᵀ), with d from the old centre to the new one and m the new
        // total.
        this.blockSpread.sub(this.correction.identity().scale(shift.lengthSquared()).sub(this.outer).scale(this.blockKilograms));
        this.blockCentre.set(this.weighted);
    }

    /**
     * Adds one block's turning to {@code into}: its own turning ({@code turnWeight} scaled by kg, or kg / 6 around
     * each axis when null) plus its mass as a point at {@code offset}.
     */
    private static void addTurning(Vector3d offset, double kg, Matrix3d into, @Nullable Vec3 turnWeight, Matrix3d oneBlock) {
        // With no turning weight, 6 kg gives 1 about each axis.
        if (turnWeight != null) oneBlock.scaling(turnWeight.x * kg, turnWeight.y * kg, turnWeight.z * kg);
        else oneBlock.identity().scale(kg / 6);
        into.add(oneBlock);
        BodyMaths.addPointInertia(offset, kg, into);
    }

    /** One state's middle point within its cell. What no shape says is the cube's middle. */
    private static Vector3dc middleFor(BlockGetter blocks, BlockState state) {
        if (!state.isAir()) {
            // A pod block's own centre wins over its shape.
            if (state.getBlock() instanceof PodBlock podBlock) {
                Vector3dc mine = podBlock.massCentre(blocks, state);
                if (mine != null) return mine;
            }
            VoxelShape shape = state.getCollisionShape(blocks, BlockPos.ZERO);
            // A partial shape uses the middle of its bounds clipped to the cell: a bottom slab
            // gives (0.5, 0.25, 0.5).
            if (!shape.isEmpty() && !state.isCollisionShapeFullBlock(blocks, BlockPos.ZERO)) {
                return Vectors.fromMinecraft(shape.bounds().intersect(WHOLE_BLOCK).getCenter());
            }
        }
        return Vectors.ALL_HALVES;
    }

    /** The cached middle of a state. Only states in the registry are cached. */
    private static Vector3dc middleKnown(BlockGetter blocks, BlockState state) {
        AtomicReferenceArray<Vector3dc> known = middles;
        // Built lazily. If two threads build arrays at once, the last one written stays, and
        // entries in the other are worked out again.
        if (known == null) {
            known = new AtomicReferenceArray<>(Block.BLOCK_STATE_REGISTRY.size());
            middles = known;
        }
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        // States outside the registry are worked out on every call.
        if (id < 0 || id >= known.length()) return middleFor(blocks, state);
        Vector3dc found = known.get(id);
        if (found == null) {
            found = middleFor(blocks, state);
            // Keeps the first stored value, so every caller gets the same object back.
            known.compareAndSet(id, null, found);
            found = known.get(id);
        }
        return found;
    }

    /** The middle of the block at the given cell. */
    private static Vector3d middleOf(BlockGetter blocks, BlockState state, int x, int y, int z, Vector3d into) {
        // The cell's corner plus the middle within the cell.
        return into.set(x, y, z).add(middleKnown(blocks, state));
    }

    private void tellSolver() {
        // First send: nothing was sent before, so there is no drift.
        if (this.sentCentre == null || this.sentSpread == null) {
            this.sentCentre = new Vector3d(this.centre);
            this.sentSpread = new Matrix3d(this.spread);
        }
        PodPhysics physics = PodGrid.forLevel(this.pod.getLevel()).podPhysics();
        // The pose follows the centre's drift so the blocks stay where they are in the world.
        Vector3d drift = this.centre.sub(this.sentCentre, new Vector3d());
        // The pose is pulled first so the drift is applied to the current pose.
        physics.pullPose(this.pod);
        // The pod may no longer use this weight.
        if (this.pod.weights() != this) return;
        Pose placed = this.pod.pose();
        // The drift is local, so it is rotated into the world; moving by it keeps the blocks where
        // they were.
        this.pod.motion().moveTo(placed.position().add(placed.rotation().transform(drift)), placed.rotation());
        placed.pivot().set(this.centre);
        physics.scene().weightChanged(this.pod);
    }
}
