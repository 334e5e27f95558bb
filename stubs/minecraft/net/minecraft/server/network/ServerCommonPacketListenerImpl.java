// Stand-in for the game: only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerCommonPacketListenerImpl {
    /**
     * Sends nothing here; the game writes the packet to the connection.
     */
    public void send(Packet<?> packet) {}
}
