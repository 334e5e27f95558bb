// Stand-in for Fabric API: keeps each play payload type with its codec, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    /** Server to client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /** Client to server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Returns nothing here; Fabric API's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Payload type " + type + " is already registered");
        }
    }

    /** The codec registered for a type (a host encodes and decodes payloads with it), or null. */
    @SuppressWarnings("unchecked")
    public StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(CustomPacketPayload.Type<?> type) {
        return (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codecs.get(type);
    }
}
