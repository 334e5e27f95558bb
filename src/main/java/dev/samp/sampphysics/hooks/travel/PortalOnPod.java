package dev.samp.sampphysics.hooks.travel;

import dev.samp.sampphysics.world.PodTravel;

import net.minecraft.core.Direction;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The spot inside a portal is taken from the pod travel logic when it has one; otherwise the
 * vanilla calculation runs.
 */
@Mixin(Entity.class)
public abstract class PortalOnPod {
    /**
     * This cancels at HEAD only when relativePortalSpot returns a spot. A null lets the vanilla
     * calculation run as usual.
     */
    @Inject(method = "getRelativePortalPosition", at = @At("HEAD"), cancellable = true)
    private void sampphysics$portalOnPod(
            Direction.Axis axis, BlockUtil.FoundRectangle portal, CallbackInfoReturnable<Vec3> callback) {
        Vec3 onPod = PodTravel.relativePortalSpot((Entity) (Object) this, axis, portal);
        if (onPod != null) {
            callback.setReturnValue(onPod);
        }
    }
}
