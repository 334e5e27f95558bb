/*
 * Hooks the server's ranged packet broadcast so Hearing can deliver packets with pods taken into
 * account. Hearing.broadcastFromPod receives the shadowed server and player list plus every
 * vanilla argument. When it reports the packet handled, the vanilla broadcast is cancelled;
 * otherwise vanilla proceeds as usual.
 */
package dev.samp.sampphysics.hooks.distance;

import dev.samp.sampphysics.world.Hearing;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

///|
/// Ranged packet broadcasts, with pods taken into account.
@Mixin(PlayerList.class)
public abstract class BroadcastRange {
    /**
     * The server's live list of connected players, handed to Hearing so it can choose recipients
     * itself.
     */
    @Shadow
    @Final
    private List<ServerPlayer> players;
    @Shadow
    @Final
    private MinecraftServer server;

    ///| Skips the vanilla broadcast when the pod-aware one has already sent the packet.
    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void sampphysics$broadcastFromPod(
        @Nullable Player excluded,
        double x,
        double y,
        double z,
        double maxDistance,
        ResourceKey<Level> dimension,
        Packet<?> packet,
        CallbackInfo callback
    ) {
        // On false, the vanilla method goes on to run its own range check over the same player
        // list.
        if (Hearing.broadcastFromPod(
            this.server,
            this.players,
            excluded,
            x,
            y,
            z,
            maxDistance,
            dimension,
            packet
        )) callback.cancel();
    }
}
