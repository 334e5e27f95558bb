package dev.samp.sampphysics.riders;

import dev.samp.sampphysics.world.ClipRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Whether a pod covers a block from the sky.
 */
public final class PodSkyCover {
    private PodSkyCover() {}

    /** Casts straight up from the block to above the level's top, hitting pods only. */
    public static boolean coveredByPod(Level level, BlockPos pos) {
        // Starts at the bottom centre, so a pod occupying this very block also counts as cover.
        Vec3 below = Vec3.atBottomCenterOf(pos);
        // One above the level's top, so the ray passes every buildable height.
        Vec3 top = new Vec3(below.x, level.getMaxY() + 1, below.z);

        ClipContext upward = new ClipContext(below, top, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, CollisionContext.empty());
        // World blocks are excluded, so only pod blocks can stop the ray. With fluids set to ANY,
        // pod fluids count as cover too.
        ClipRules.set(upward, ClipRules.of(upward).withoutWorld());
        return level.clip(upward).getType() != HitResult.Type.MISS;
    }
}
