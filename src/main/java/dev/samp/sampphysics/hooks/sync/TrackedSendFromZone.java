/*
 * Brackets a tracked entity's sendChanges with SentFromZone calls and tags every packet sent to
 * tracking players with whether the entity was inside a pod. The flag comes from
 * beforeTrackedSend. It is passed from the method wrapper to the packet hook through a @Share
 * boolean, which lives for one call of sendChanges.
 */
package dev.samp.sampphysics.hooks.sync;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import dev.samp.sampphysics.riders.keeping.SentFromZone;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Sends a tracked entity's changes from its zone spot and flags those from inside a pod. */
@Mixin(ServerEntity.class)
public abstract class TrackedSendFromZone {
    @Shadow @Final private Entity entity;

    // The spot is lent for the whole send and always given back.
    @WrapMethod(method = "sendChanges")
    private void sampphysics$sendFromZone(Operation<Void> original, @Share("inside") LocalBooleanRef inside) {
        // This is set before the original runs, so every packet hook inside this send reads this
        // entity's answer.
        inside.set(SentFromZone.beforeTrackedSend(this.entity));
        try {
            original.call();
        } finally {
            SentFromZone.afterSend(this.entity);
        }
    }

    // Every packet sent out carries whether the entity was inside a pod.
    @ModifyArg(method = "sendChanges", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerEntity$Synchronizer;sendToTrackingPlayers(Lnet/minecraft/network/protocol/Packet;)V"))
    private Packet<?> sampphysics$flagInside(Packet<?> packet, @Share("inside") LocalBooleanRef inside) {
        // markInside is given the packet and the flag, and the same packet object then goes on to
        // be sent.
        SentFromZone.markInside(packet, inside.get());
        return packet;
    }
}
