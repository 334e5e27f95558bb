package dev.samp.sampphysics.hooks.sync;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.riders.keeping.ArrivingSpots;
import dev.samp.sampphysics.riders.riding.EntityStickPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rewrites client-side entity moves. Entities stuck to a pod are moved to a world position
 * resolved by EntityStickPackets or only turned. Anything else goes to vanilla unchanged.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientMoveInterpolation {

    /**
     * This is the client level the packets apply to; it is passed to EntityStickPackets.
     */
    @Shadow private ClientLevel level;

    /** Move packets carrying a rotation — see {@link #sampphysics$applyMove}. */
    @WrapOperation(
            method = "handleMoveEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;moveOrInterpolateTo(Lnet/minecraft/world/phys/Vec3;FF)V"
            )
    )
    private void sampphysics$moveTurning(
            Entity entity, Vec3 pos, float yRot, float xRot,
            Operation<Void> original,
            @Local(argsOnly = true) ClientboundMoveEntityPacket packet
    ) {
        // Here the inside-pod flag comes from the move packet itself.
        sampphysics$applyMove(entity, pos, yRot, xRot, EntityStickPackets.flaggedInside(packet), original);
    }

    /** Move packets carrying only a position. */
    @WrapOperation(
            method = "handleMoveEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;moveOrInterpolateTo(Lnet/minecraft/world/phys/Vec3;)V"
            )
    )
    private void sampphysics$moveOnly(
            Entity entity, Vec3 pos, Operation<Void> original,
            @Local(argsOnly = true) ClientboundMoveEntityPacket packet
    ) {
        // handle returns null, the STUCK sentinel, or a world position.
        Vec3 world = dev.samp.sampphysics.riders.riding.EntityStickPackets.handle(
                level, entity, pos, EntityStickPackets.flaggedInside(packet));
        if (world == null) {
            original.call(entity, pos);                         // not stuck to a pod: vanilla move.
        } else if (world != EntityStickPackets.STUCK) {
            original.call(entity, world);                       // move to the resolved world position.
        }
    }

    /** Position sync packets — see {@link #sampphysics$applyMove}. */
    @WrapOperation(
            method = "handleEntityPositionSync",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;moveOrInterpolateTo(Lnet/minecraft/world/phys/Vec3;FF)V"
            )
    )
    private void sampphysics$syncTurning(
            Entity entity, Vec3 pos, float yRot, float xRot,
            Operation<Void> original
    ) {
        // Sync packets carry no inside-pod flag here, so false is always passed.
        sampphysics$applyMove(entity, pos, yRot, xRot, false, original);
    }

    /** A teleport of a remote entity into a pod's zone lands where the pod is in the world. */
    @WrapOperation(
            method = "handleTeleportEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ClientboundTeleportEntityPacket;change()Lnet/minecraft/world/entity/PositionMoveRotation;",
                    ordinal = 1
            )
    )
    private PositionMoveRotation sampphysics$teleportOutOfZone(
            ClientboundTeleportEntityPacket packet, Operation<PositionMoveRotation> original,
            @Local Entity entity
    ) {
        return ArrivingSpots.teleported(level, original.call(packet), packet.relatives(), entity, packet);
    }

    /** The local player, placed by the server, never stays inside a pod's zone. */
    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void sampphysics$neverLandInZone(CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) ArrivingSpots.neverLandInZone(player);
    }

    /**
     * Shared handling for moves with a rotation: vanilla when the entity is
     * not stuck to a pod, rotation only when it is stuck, otherwise a move
     * to the world position resolved by {@link EntityStickPackets}.
     */
    @Unique
    private void sampphysics$applyMove(Entity entity, Vec3 pos, float yRot, float xRot, boolean insidePod, Operation<Void> original) {
        Vec3 world = dev.samp.sampphysics.riders.riding.EntityStickPackets.handle(level, entity, pos, insidePod);
        if (world == null) {
            original.call(entity, pos, yRot, xRot);                         // not stuck to a pod: vanilla move.
        } else if (world == EntityStickPackets.STUCK) {
            // This calls the entity's rotation-only overload directly. original is skipped, so no
            // position is applied.
            entity.moveOrInterpolateTo(yRot, xRot);                         // stuck: turn only.
        } else {
            // The packet's position is replaced by the resolved position.
            original.call(entity, world, yRot, xRot);                       // move to the resolved world position.
        }
    }
}
