/*
 * Hooks the server's handling of player move and vehicle packets so pods are taken into account.
 * Right after the thread check, a player move packet passes through ServerMoveChecks.settle before
 * vanilla reads it. The movement check counts a pod as an excuse like the singleplayer owner, and
 * a vehicle move is dropped when the ridden entity is a pod seat.
 */
package dev.samp.sampphysics.hooks.footing;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.samp.sampphysics.riders.keeping.PodSeats;
import dev.samp.sampphysics.riders.keeping.ServerMoveChecks;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives server players their footing on pods from the move packets they send. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerMovePackets {
    /**
     * Both packet hooks shift past this call, which returns only when already on the server
     * thread, so they never run on the thread that first receives the packet.
     */
    @Unique private static final String ON_THREAD = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V";

    @Shadow public ServerPlayer player;

    // On the server thread, before vanilla reads the position: a zone spot becomes the world spot.
    @Inject(method = "handleMovePlayer", at = @At(value = "INVOKE", target = ON_THREAD, shift = At.Shift.AFTER))
    private void sampphysics$settleOnPod(ServerboundMovePlayerPacket move, CallbackInfo ci) {
        ServerMoveChecks.settle(move, this.player);
    }

    // A pod underfoot or close by excuses fast moves, as the singleplayer owner is excused.
    @ModifyExpressionValue(method = "shouldCheckPlayerMovement(Z)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isSingleplayerOwner()Z"))
    private boolean sampphysics$podExcusesSpeed(boolean owner) {
        // With || the pod check runs only when the player isn't already the owner, and a true
        // makes vanilla take the owner's path.
        return owner || ServerMoveChecks.podExcusesSpeed(this.player);
    }

    // A seat in a pod moves with the pod, never by the rider's vehicle packets.
    @Inject(method = "handleMoveVehicle", at = @At(value = "INVOKE", target = ON_THREAD, shift = At.Shift.AFTER), cancellable = true)
    private void sampphysics$seatStaysInPod(CallbackInfo ci) {
        Entity vehicle = this.player.getVehicle();
        // Cancelling here skips the rest of handleMoveVehicle, so nothing in the packet moves the
        // seat.
        if (vehicle != null && PodSeats.inPod(vehicle)) {
            ci.cancel();
        }
    }
}
