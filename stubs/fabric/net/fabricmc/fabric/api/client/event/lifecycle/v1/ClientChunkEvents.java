// Stand-in for Fabric API: client chunk events, called in registration order.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(all -> (level, chunk) -> {
        for (Load listener : all) {
            listener.onChunkLoad(level, chunk);
        }
    });
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(all -> (level, chunk) -> {
        for (Unload listener : all) {
            listener.onChunkUnload(level, chunk);
        }
    });

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ClientLevel level, LevelChunk chunk);
    }
}
