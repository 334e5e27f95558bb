package dev.samp.sampphysics.hooks.mobs;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.riders.PodSkyCover;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FleeSunGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the sky tests of mobs, the flee-sun goal and ground navigation count
 * pods overhead as cover.
 */
@Mixin({ Mob.class, FleeSunGoal.class, GroundPathNavigation.class })
public abstract class ShadeUnderPods {

    /**
     * Answers the sky test false when a pod covers the block, unless the block
     * lies above the level's top.
     *
     * @param level the level the test is read from.
     * @param pos the block being tested.
     * @param original the original sky test.
     * @return whether the block keeps its sky.
     */
    @WrapOperation(method = { "isSunBurnTick", "canUse", "getHidePos", "trimPath" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;canSeeSky(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean sampphysics$shadedByPods(final Level level, final BlockPos pos,
            final Operation<Boolean> original) {
        // The original sky test runs first, so pod cover is looked up only when it already sees
        // sky. Blocks above the level's top keep their sky without any pod lookup. This applies to
        // all four wrapped methods.
        return original.call(level, pos)
                && (pos.getY() > level.getMaxY() || !PodSkyCover.coveredByPod(level, pos));
    }
}
