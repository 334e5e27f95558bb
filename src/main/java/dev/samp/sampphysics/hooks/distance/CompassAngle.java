/*
 * Wraps the whole compass angle computation. When the item's owner stands in a pod,
 * Seen.compassTurnInPod computes the angle from the pod, the owner's position and the target, in
 * place of the vanilla world-space angle.
 */
package dev.samp.sampphysics.hooks.distance;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.Seen;
import dev.samp.sampphysics.world.Where;

import net.minecraft.client.renderer.item.properties.numeric.CompassAngleState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ItemOwner;

import org.spongepowered.asm.mixin.Mixin;

///|
/// Compass needle angle for holders inside a pod.
@Mixin(CompassAngleState.class)
public abstract class CompassAngle {
    /**
     * Being static, the wrapper reads all its state from the owner argument.
     */
    @WrapMethod(method = "getAngleFromEntityToPos")
    private static double sampphysics$angleInsidePod(
        ItemOwner owner,
        BlockPos target,
        Operation<Double> original
    ) {
        // Outside a pod the vanilla angle is kept.
        Pod pod = Where.pod(owner.level(), owner.position());
        return pod == null
            ? original.call(owner, target)
            : Seen.compassTurnInPod(pod, owner.position(), target);
    }
}
