// Stand-in for Fabric API: server lifecycle events, called in registration order.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(all -> server -> {
        for (ServerStarting listener : all) {
            listener.onServerStarting(server);
        }
    });
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(all -> server -> {
        for (ServerStopped listener : all) {
            listener.onServerStopped(server);
        }
    });
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(all -> (server, manager, success) -> {
        for (EndDataPackReload listener : all) {
            listener.endDataPackReload(server, manager, success);
        }
    });
    public static final Event<SyncDataPackContents> SYNC_DATA_PACK_CONTENTS = new Event<>(all -> (player, joined) -> {
        for (SyncDataPackContents listener : all) {
            listener.onSyncDataPackContents(player, joined);
        }
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        void endDataPackReload(MinecraftServer server, ResourceManager resourceManager, boolean success);
    }

    /** {@code joined} is true when a player joins, false for each player after a data pack reload. */
    @FunctionalInterface
    public interface SyncDataPackContents {
        void onSyncDataPackContents(ServerPlayer player, boolean joined);
    }
}
