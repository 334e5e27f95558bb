package dev.samp.sampphysics.physics.floating;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.physics.air.Air;
import dev.samp.sampphysics.physics.blocks.BlockTable;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.weight.PodWeight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The rise and air hold of a pod's floating blocks.
 * <p>
 * Blocks are counted as one cloud per floating kind and not kept one at a time: an average position
 * and a spread about it are all the terms need.
 * <p>
 * Worked in the pod's own frame, so the pull, velocity and spin are turned into it first.
 */
public final class PodFloating {
    /**
     * Scratch shared by every pod, so steps must not overlap across threads.
     */
    private static final Vector3d PULL = new Vector3d();
    private static final Vector3d SPEED = new Vector3d();
    private static final Vector3d SPIN = new Vector3d();
    private static final Vector3d MIDDLE = new Vector3d();
    private static final Vector3d HIGH = new Vector3d();
    private static final Vector3d BALANCE_AT = new Vector3d();
    private static final Vector3d AIR_PUSH = new Vector3d();
    private static final Vector3d AIR_TWIST = new Vector3d();
    private static final Vector3d RISE = new Vector3d();
    private static final Vector3d TWIST = new Vector3d();
    private static final Matrix3d SPREAD = new Matrix3d();

    private final LivePod pod;

    /** The floating blocks of each kind on the pod, counted as clouds. */
    private final List<BlockCloud> clouds = new ArrayList<>(1);

    public PodFloating(LivePod pod) {
        this.pod = pod;
    }

    /** Move a changed block's count from the cloud of its old kind to that of its new one. */
    public void blockChanged(BlockPos at, BlockState before, BlockState after) {
        // A block whose kind has no cloud is not taken from anything.
        FloatingBlock gone = BlockTable.floatingOf(before);
        if (gone != null) {
            BlockCloud cloud = cloudOf(gone.by());
            if (cloud != null) {
                cloud.take(at, gone.share());
                if (cloud.isEmpty()) {
                    // An emptied cloud is dropped, so the next block of that kind starts a new
                    // cloud measured from its own position.
                    clouds.remove(cloud);
                }
            }
        }
        FloatingBlock came = BlockTable.floatingOf(after);
        if (came != null) {
            BlockCloud cloud = cloudOf(came.by());
            if (cloud == null) {
                // The first block becomes the cloud's origin.
                cloud = new BlockCloud(came.by(), at);
                clouds.add(cloud);
            }
            cloud.add(at, came.share());
        }
    }

    /** Whether any floating blocks are on the pod. */
    public boolean isBusy() {
        return !clouds.isEmpty();
    }

    /** Count every floating block in the box again from scratch. */
    public void recount(BlockGetter blocks, BlockBounds box) {
        // Everything is recounted by treating each floating block as placed over air.
        clouds.clear();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = box.minX; x <= box.maxX; x++) {
            for (int y = box.minY; y <= box.maxY; y++) {
                for (int z = box.minZ; z <= box.maxZ; z++) {
                    BlockState state = blocks.getBlockState(at.set(x, y, z));
                    if (BlockTable.floatingOf(state) != null) {
                        blockChanged(at.immutable(), Blocks.AIR.defaultBlockState(), state);
                    }
                }
            }
        }
    }

    /** Add the floating blocks' air holds and rise over the given time to the push and twist. */
    public void step(double seconds, Vector3dc velocity, Vector3dc spin, Vector3d pushInto, Vector3d twistInto) {
        if (clouds.isEmpty()) {
            return;
        }
        Quaterniondc turn = pod.pose().rotation();
        // Pull, velocity and spin are turned into the pod's frame, where the clouds are measured.
        turn.transformInverse(PULL.set(Air.PULL));
        turn.transformInverse(velocity, SPEED);
        turn.transformInverse(spin, SPIN);
        PodWeight weight = pod.weights();
        Vector3dc centre = weight.centre();
        double pullStrength = PULL.length();
        double balancing = 0.0;
        BALANCE_AT.zero();
        // The air holds are collected apart and added after the rise.
        AIR_PUSH.zero();
        AIR_TWIST.zero();
        for (BlockCloud cloud : clouds) {
            // Skipped because middle and spread divide by shares.
            if (cloud.shares() <= 0.0) {
                continue;
            }
            FloatingFile file = cloud.by.file();
            cloud.middle(centre, MIDDLE);
            // How thick the air is at the cloud's middle, if this kind fades with height.
            double thickness = file.fadesWithHeight() ? thicknessAt(MIDDLE, turn) : 1.0;
            // Thickness scales both the hold and the rise.
            double holdStrength = (file.air().followsPull() ? pullStrength : 1.0) * thickness;
            CloudAir.add(file.air(), cloud.shares() * holdStrength, MIDDLE, cloud.spread(SPREAD), PULL, SPEED, SPIN,
                    AIR_PUSH, AIR_TWIST);
            // Example: perBlock 0.5, shares 4 and thickness 1 rise at 2 times the pull, against
            // it.
            double rise = file.rise().perBlock() * thickness * cloud.shares();
            if (file.rise().onlyToBalance()) {
                balancing += rise;
                // A share-weighted sum of middles; dividing by balancing later gives their
                // average.
                BALANCE_AT.fma(rise, MIDDLE);
            } else if (rise != 0.0) {
                RISE.set(PULL).mul(-rise);
                pushInto.fma(seconds, RISE);
                // Twist about the weight centre, because MIDDLE is measured from it.
                twistInto.fma(seconds, MIDDLE.cross(RISE, TWIST));
            }
        }
        if (balancing > 0.0 && pullStrength > 0.0) {
            // Rise at the balancing blocks' average position, no more than balances the pod's
            // weight as felt there.
            BALANCE_AT.div(balancing);
            double give = weight.give(BALANCE_AT.add(centre, HIGH), PULL);
            // Caps the rise at what the weight's give allows. Example: balancing 4 and give 0.5
            // use half. A give of 0 gives infinity here, so the full rise applies.
            double used = Math.min(1.0 / (balancing * give), 1.0);
            RISE.set(PULL).mul(-balancing * used);
            pushInto.fma(seconds, RISE);
            twistInto.fma(seconds, BALANCE_AT.cross(RISE, TWIST));
        }
        pushInto.fma(seconds, AIR_PUSH);
        twistInto.fma(seconds, AIR_TWIST);
    }

    @Nullable
    private BlockCloud cloudOf(FloatingFile.Named by) {
        for (BlockCloud cloud : clouds) {
            if (cloud.by.equals(by)) {
                return cloud;
            }
        }
        return null;
    }

    private double thicknessAt(Vector3dc middle, Quaterniondc turn) {
        // HIGH is reused as scratch here, holding the cloud's middle in world coordinates.
        turn.transform(middle, HIGH).add(pod.pose().position());
        return Air.thicknessAt(pod.getLevel(), HIGH.y);
    }
}
