/*
 * Widens block and entity interaction range for targets on a pod. Both hooks run at the head of
 * the vanilla range checks and return true at once when Seen.reachesInPod reports a reach.
 * Otherwise the vanilla check runs, so these hooks can only grant reach, never deny it.
 */
package dev.samp.sampphysics.hooks.reach;

import dev.samp.sampphysics.world.Seen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets a player reach blocks and entities on a pod. */
@Mixin(Player.class)
public abstract class PlayerReach {

    @Inject(method = "isWithinBlockInteractionRange", at = @At("HEAD"), cancellable = true)
    private void sampphysics$reachBlockOnPod(BlockPos pos, double buffer, CallbackInfoReturnable<Boolean> cir) {
        // A block is tested as its own unit box, with the block position as the point.
        if (Seen.reachesInPod((Player) (Object) this, pos, new AABB(pos), buffer)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(
        method = "isWithinEntityInteractionRange(Lnet/minecraft/world/phys/AABB;D)Z",
        at = @At("HEAD"),
        cancellable = true
    )
    private void sampphysics$reachEntityOnPod(AABB bounds, double buffer, CallbackInfoReturnable<Boolean> cir) {
        // An entity uses the bottom centre of its box as the point.
        if (Seen.reachesInPod((Player) (Object) this, bounds.getBottomCenter(), bounds, buffer)) {
            cir.setReturnValue(true);
        }
    }
}
