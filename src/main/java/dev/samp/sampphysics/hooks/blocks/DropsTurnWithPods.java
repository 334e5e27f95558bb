/*
 * Wraps the inner Supplier overload of Block.popResource so that a drop from a pod block is made
 * by a supplier from BlocksOnPods.
 */
package dev.samp.sampphysics.hooks.blocks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.BlocksOnPods;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Items dropped from a pod block fly off turned with the pod. */
@Mixin(Block.class)
public abstract class DropsTurnWithPods {
    @WrapOperation(method = "popResource(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/item/ItemStack;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;popResource(Lnet/minecraft/world/level/Level;Ljava/util/function/Supplier;Lnet/minecraft/world/item/ItemStack;)V"))
    private static void sampphysics$dropTurnedWithPod(Level level, Supplier<ItemEntity> drop, ItemStack stack,
            Operation<Void> original, @Local(argsOnly = true) BlockPos pos) {
        // Only the supplier is swapped. The level and stack pass on unchanged, and the supplier is
        // not called here, so the item is still made when vanilla calls it.
        original.call(level, BlocksOnPods.dropTurnedWithPod(level, pos, drop), stack);
    }
}
