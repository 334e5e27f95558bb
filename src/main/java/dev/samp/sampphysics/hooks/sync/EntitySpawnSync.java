/*
 * After vanilla rebuilds an entity from a spawn packet on the client, hands the entity and the
 * packet to PodEntities.appearInWorld to place it.
 */
package dev.samp.sampphysics.hooks.sync;

import dev.samp.sampphysics.riders.PodEntities;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Places a freshly spawned client entity where the world sees it. */
@Mixin(Entity.class)
public abstract class EntitySpawnSync {

    /**
     * TAIL, so this runs after vanilla has applied the packet's position and can override it.
     */
    @Inject(method = "recreateFromPacket", at = @At("TAIL"))
    private void sampphysics$appearWhereTheWorldSeesIt(ClientboundAddEntityPacket packet, CallbackInfo ci) {
        PodEntities.appearInWorld((Entity) (Object) this, packet);
    }
}
