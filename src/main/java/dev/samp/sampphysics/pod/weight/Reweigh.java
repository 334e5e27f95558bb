package dev.samp.sampphysics.pod.weight;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.grid.PodPhysics;
import dev.samp.sampphysics.kit.FastBlockAccess;
import dev.samp.sampphysics.physics.blocks.BlockTable;
import dev.samp.sampphysics.pod.LivePod;
import dev.samp.sampphysics.pod.Pod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Reweigh {
    private Reweigh() {}

    /** Recounts every live pod's mass in the level from its blocks. */
    public static void all(ServerLevel level) {
        for (LivePod pod : PodGrid.forLevel(level).allPods()) {
            if (pod.isRemoved()) continue;
            // Each pod gets its own block access.
            FastBlockAccess blocks = new FastBlockAccess(level);
            // Floating is recounted even for pods with no weight.
            pod.body().floating().recount(blocks, pod.zone().getBoundingBox());
            // The body follows only when the recount found mass.
            if (pod.weights() != null && pod.weights().recount(blocks, pod.zone().getBoundingBox()))
                pod.body().followWeight(1);
        }
    }

    /**
     * One block changed in a pod's zone: weighs the new state in and the old one out. When no block mass is
     * left the pod is broken up and removed; otherwise the body follows the new weight if asked to.
     */
    public static void block(PodPhysics physics, @Nullable Pod owner, BlockPos pos, BlockState before, BlockState after, boolean tellSolver) {
        // Owners that are not live pods are not weighed.
        if (!(owner instanceof LivePod pod)) return;
        Level level = physics.getLevel();
        Vec3 turnBefore = before.isAir() ? null : BlockTable.spinWeightAt(level, pos, before);
        Vec3 turnAfter = after.isAir() ? null : BlockTable.spinWeightAt(level, pos, after);
        double kgBefore = before.isAir() ? 0 : BlockTable.weightAt(level, pos, before);
        double kgAfter = after.isAir() ? 0 : BlockTable.weightAt(level, pos, after);
        // A different state with weight may move the middle even at equal mass.
        boolean swapped = (after != before && (kgBefore != 0 || kgAfter != 0));
        // Nothing to do for equal mass, no weighed state swapped and the same turning weight
        // object.
        if (kgAfter == kgBefore && !swapped && turnBefore == turnAfter) return;
        PodWeight weight = pod.weights();
        // Pods with no weight have nothing to weigh.
        if (weight == null) return;
        // The new state goes in before the old one comes out, so swapping a pod's only block never
        // drops the mass to zero on the way.
        if (kgAfter != 0) weight.weighBlock(pod.getLevel(), after, pos, kgAfter, turnAfter);
        if (kgBefore != 0) weight.weighBlock(pod.getLevel(), before, pos, -kgBefore, turnBefore);
        // A pod already removed is not broken up again.
        if (!pod.isRemoved() && weight.blocksGone()) {
            pod.zone().breakAllBlocks();
            pod.markForRemoval();
        } else if (tellSolver) {
            pod.body().followWeight((float) physics.substepFraction());
            physics.scene().weightChanged(pod);
        }
    }
}
