package dev.samp.sampphysics.hooks.mobs;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampphysics.riders.PathExtra;
import dev.samp.sampphysics.riders.PodPathing;
import dev.samp.sampphysics.world.Seen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Maps the positions of a path laid out on a pod into the world.
 */
@Mixin(Path.class)
public abstract class PathOnPods implements PathExtra {

    /** The pod level this path is followed on, or null for a plain path. */
    @Unique
    @Nullable
    private Level sampphysics$podLevel;

    /** {@inheritDoc} */
    @Override
    public void sampphysics$followOnPod(final Level podLevel) {
        // While this is null every getter returns its value unchanged. Once it is set, steps and
        // nodes are mapped into the world.
        this.sampphysics$podLevel = podLevel;
    }

    /** Moves the next step's position from the pod into the world. */
    @ModifyReturnValue(method = "getNextEntityPos", at = @At("RETURN"))
    private Vec3 sampphysics$nextStepInTheWorld(final Vec3 onPod, final Entity entity) {
        // The step is mapped against the entity's own level, not against the stored pod level.
        return this.sampphysics$podLevel == null ? onPod : Seen.inWorld(entity.level(), onPod);
    }

    /** Moves the path's node positions from the pod into the world. */
    @ModifyReturnValue(method = { "getNextNodePos", "getNodePos" }, at = @At("RETURN"))
    private BlockPos sampphysics$nodeInTheWorld(final BlockPos onPod) {
        // This covers both getNextNodePos and getNodePos, and maps against the stored pod level.
        return this.sampphysics$podLevel == null ? onPod : PodPathing.nodeInWorld(this.sampphysics$podLevel, onPod);
    }
}
