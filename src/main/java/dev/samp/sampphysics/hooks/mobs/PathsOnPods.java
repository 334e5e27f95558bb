/*
 * Three hooks on the same path-building method of PathNavigation work together. At entry the
 * target set is swapped for the one PodPathing.targetsOn gives for the pod chosen by podToPathOn.
 * The mob's block position that centres the search region is replaced by its cell on that pod. The
 * path the finder returns is handed to followOnPod before going back to the caller. When no pod is
 * chosen, the targets pass through unchanged.
 */
package dev.samp.sampphysics.hooks.mobs;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.riders.PodPathing;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Lays paths out in the frame of the pod the mob stands on or its targets lie on. */
@Mixin(PathNavigation.class)
public abstract class PathsOnPods {
    /**
     * Descriptor of the overload that takes a set of targets, shared by all three hooks so that
     * they land on one method.
     */
    @Unique private static final String CREATE_PATH = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;";

    @Shadow @Final protected Mob mob;
    @Shadow @Final protected Level level;

    // The targets are taken into the frame of the pod the search runs on.
    @ModifyVariable(method = CREATE_PATH, at = @At("HEAD"), argsOnly = true)
    private Set<BlockPos> sampphysics$targetsOnPod(Set<BlockPos> targets) {
        // A null pod keeps the search in the world frame, and the caller's own set is returned as
        // it came.
        Pod pod = PodPathing.podToPathOn(this.mob, this.level, targets);
        return pod == null ? targets : PodPathing.targetsOn(pod, this.level, targets);
    }

    // The search region is centred on the mob's cell in that pod's frame.
    @WrapOperation(method = CREATE_PATH, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;blockPosition()Lnet/minecraft/core/BlockPos;"))
    private BlockPos sampphysics$regionOnPod(Mob mob, Operation<BlockPos> original, @Local(argsOnly = true) Set<BlockPos> targets) {
        // The pod is looked up again here, since nothing is kept between the hooks. When cellOn
        // gives null, the vanilla block position stands.
        BlockPos onPod = PodPathing.cellOn(PodPathing.podToPathOn(mob, this.level, targets), mob);
        return onPod == null ? original.call(mob) : onPod;
    }

    // A found path follows its pod, so its steps are read in the world.
    @ModifyExpressionValue(method = CREATE_PATH, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/pathfinder/PathFinder;findPath(Lnet/minecraft/world/level/PathNavigationRegion;Lnet/minecraft/world/entity/Mob;Ljava/util/Set;FIF)Lnet/minecraft/world/level/pathfinder/Path;"))
    private @Nullable Path sampphysics$followOnPod(@Nullable Path found) {
        // Found is null when no path was found. Either way the same object is returned, so
        // followOnPod cannot swap the path.
        PodPathing.followOnPod(found, this.level);
        return found;
    }
}
