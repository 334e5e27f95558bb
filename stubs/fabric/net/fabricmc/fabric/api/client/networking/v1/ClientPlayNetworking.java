// Stand-in for Fabric API: keeps the client's payload receivers; send hands payloads to a sink a host sets.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Where sent payloads go; drops them until a host sets it. */
    public static volatile Consumer<CustomPacketPayload> sink = payload -> { };

    private ClientPlayNetworking() {
    }

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        sink.accept(payload);
    }

    /** Hands a payload from the server to its receiver; false when there is none. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload, Context context) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
