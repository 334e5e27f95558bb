package dev.samp.sampphysics.zone;

import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Sends pod chunks to players.
 */
public class ZoneChunkSender {
    /// Sends a chunk and its light to one player, with the packet built inside a Fabric packet context for that player.
    public static void sendZoneChunk(ServerPlayer player, Consumer<Packet<? super ClientGamePacketListener>> send, LevelLightEngine lighting, LevelChunk shown) {
        // The packet is built inside the supplier, so the code building it sees this player's
        // context. The null filters put every light section in the packet.
        send.accept(PacketContext.supplyWithContext(player,
                () -> new ClientboundLevelChunkWithLightPacket(shown, lighting, null, null)));
    }

    /// Sends no poi packets for a pod chunk; only checks that the chunk is not {@code null}.
    public static void sendZonePoi(ServerLevel home, LevelChunk shown) {
        // Fails on a null chunk here even though nothing is sent.
        Objects.requireNonNull(shown);
    }
}
