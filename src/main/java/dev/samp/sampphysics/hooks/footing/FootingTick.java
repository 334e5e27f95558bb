/*
 * After each entity tick returns, calls FootingUpkeep to forget landed footing and then to follow
 * the held spot, in that order.
 */
package dev.samp.sampphysics.hooks.footing;

import dev.samp.sampphysics.riders.standing.FootingUpkeep;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Footing upkeep after each entity tick.
 */
@Mixin(Entity.class)
public abstract class FootingTick {
    @Inject(method = "tick", at = @At("RETURN"))
    private void sampphysics$footingAfterTick(CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        FootingUpkeep.forgetLandedFooting(entity);
        FootingUpkeep.followHeldSpot(entity);
    }
}
