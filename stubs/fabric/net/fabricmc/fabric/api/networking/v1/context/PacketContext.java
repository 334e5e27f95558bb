// Stand-in for Fabric API: only what this mod calls.
package net.fabricmc.fabric.api.networking.v1.context;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public final class PacketContext {
    private PacketContext() {
    }

    /** Builds the packet; the player's context has no effect here. */
    public static <T> T supplyWithContext(ServerPlayer player, Supplier<T> supplier) {
        return supplier.get();
    }
}
