package dev.samp.sampphysics.hooks.travel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.Seen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The portal destination is computed from where the traveller is seen in the world, rather
 * than from its raw position.
 */
@Mixin(NetherPortalBlock.class)
public abstract class PortalExit {
    /**
     * The x, y and z passed to clampToBounds are ignored. The position is rebuilt from where the
     * traveller is seen in its level, so the exit follows the seen position rather than the raw
     * one.
     */
    @WrapOperation(
            method = "getPortalDestination",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/world/level/border/WorldBorder;clampToBounds"
                                            + "(DDD)Lnet/minecraft/core/BlockPos;"))
    private BlockPos sampphysics$exitFromWhereThePodIs(
            WorldBorder border,
            double x,
            double y,
            double z,
            Operation<BlockPos> original,
            @Local(argsOnly = true) Entity traveller,
            @Local double coordinateScale) {
        // For example, a seen x of 800 and z of -160 at a scale of 0.125 give 100 and -20, while y
        // passes through unchanged.
        Vec3 entered = Seen.inWorld(traveller.level(), traveller.position());
        // X and Z are scaled between dimensions; Y is kept as it is.
        return original.call(
                border, entered.x * coordinateScale, entered.y, entered.z * coordinateScale);
    }
}
