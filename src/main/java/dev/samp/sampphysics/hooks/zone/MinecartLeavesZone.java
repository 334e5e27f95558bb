/*
 * Runs PodEntities.breakOutsideZone on each minecart once its own tick logic has finished.
 */
package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.riders.PodEntities;

import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After each tick, a minecart outside its zone is broken. */
@Mixin(AbstractMinecart.class)
public abstract class MinecartLeavesZone {
    /**
     * TAIL places the check after vanilla has moved the cart this tick, so the position tested is
     * where the cart ends the tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void sampphysics$breakOutsideItsZone(CallbackInfo callback) {
        PodEntities.breakOutsideZone((AbstractMinecart) (Object) this);
    }
}
