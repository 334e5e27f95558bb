package dev.samp.sampphysics.net;

import dev.samp.sampphysics.ClientOptions;
import dev.samp.sampphysics.client.ClientInbox;
import dev.samp.sampphysics.riders.Punches;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the custom payloads: the server-to-client messages and the
 * client-to-server punch message. Client-side listeners are only set up when
 * running on the client.
 */
public final class Wire {

    /** One server-to-client message: its payload type and codec. */
    public record Kind<T extends ToClient>(
            CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {

        /** Register this message as a clientbound play payload. */
        void offer() {
            // Holding the type and codec for the same T lets this call type-check for every entry
            // of the wildcard list.
            PayloadTypeRegistry.clientboundPlay().register(this.type, this.codec);
        }
    }

    /** Every message sent from the server to the client. */
    public static final List<Kind<?>> TO_CLIENT = List.of(
            new Kind<>(ToClient.PodShown.TYPE, ToClient.PodShown.CODEC),
            new Kind<>(ToClient.PodReady.TYPE, ToClient.PodReady.CODEC),
            new Kind<>(ToClient.PodGone.TYPE, ToClient.PodGone.CODEC),
            new Kind<>(ToClient.PodStopped.TYPE, ToClient.PodStopped.CODEC),
            new Kind<>(ToClient.PodResized.TYPE, ToClient.PodResized.CODEC),
            new Kind<>(ToClient.PodRenamed.TYPE, ToClient.PodRenamed.CODEC),
            new Kind<>(ToClient.PodSplit.TYPE, ToClient.PodSplit.CODEC),
            new Kind<>(ToClient.Poses.TYPE, ToClient.Poses.CODEC),
            new Kind<>(ToClient.HoldPlayer.TYPE, ToClient.HoldPlayer.CODEC),
            new Kind<>(ToClient.PhysicsData.TYPE, ToClient.PhysicsData.CODEC),
            new Kind<>(ToClient.WorldValues.TYPE, ToClient.WorldValues.CODEC));

    /**
     * Static helpers only; never instantiated.
     */
    private Wire() {
    }

    /** Wrap a message in a custom payload packet. */
    public static Packet<? super ClientGamePacketListener> packet(final ToClient msg) {
        // Every ToClient is a custom payload, so any message is wrapped the same way, with no
        // packet class per kind.
        return new ClientboundCustomPayloadPacket(msg);
    }

    /** Send one message to one player. */
    public static void send(final ServerPlayer player, final ToClient msg) {
        player.connection.send(packet(msg));
    }

    /** Send one message to every given player, wrapping it only once. */
    public static void sendAll(final Iterable<ServerPlayer> players, final ToClient msg) {
        // An empty player list still builds the packet once and sends nothing.
        final Packet<? super ClientGamePacketListener> wrapped = packet(msg);
        for (final ServerPlayer player : players) {
            player.connection.send(wrapped);
        }
    }

    /** Register the payload types and the punch receiver. */
    public static void start() {
        // Run start once. Fabric rejects a second registration of the same payload id.
        for (final Kind<?> kind : TO_CLIENT) {
            kind.offer();
        }
        // The punch type is registered serverbound before its receiver is attached, since a
        // receiver needs a registered payload type.
        PayloadTypeRegistry.serverboundPlay().register(PunchMessage.TYPE, PunchMessage.CODEC);
        // Punches are handled on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(PunchMessage.TYPE,
                (punch, context) -> context.server().execute(
                        () -> Punches.receive(context.player(), punch)));
        // ClientInbox is client code, so a dedicated server never reaches it.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            // The client's own settings file, read and rewritten once at start.
            ClientOptions.OPTIONS.load(
                    FabricLoader.getInstance().getConfigDir().resolve("sampphysics-client.properties"));
            ClientInbox.listen();
        }
    }
}
