/*
 * Wraps the whole canTeleportTo test of a tamable animal and lets PodPathing.petMayLandAt decide.
 * It receives the animal, the candidate spot and a callback that runs vanilla's own test at any
 * position it passes in.
 */
package dev.samp.sampphysics.hooks.mobs;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.riders.PodPathing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;

/** A pet following its owner may land on the pod the owner stands on. */
@Mixin(TamableAnimal.class)
public abstract class PetsLandOnPods {
    // Vanilla's test is handed over, so it runs in the pod's frame first and then as it is.
    @WrapMethod(method = "canTeleportTo")
    private boolean sampphysics$landOnPod(BlockPos spot, Operation<Boolean> original) {
        return PodPathing.petMayLandAt((TamableAnimal) (Object) this, spot, at -> original.call(at));
    }
}
