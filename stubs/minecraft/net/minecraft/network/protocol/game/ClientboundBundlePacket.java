// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> subPackets)
        implements Packet<ClientGamePacketListener> {
}
