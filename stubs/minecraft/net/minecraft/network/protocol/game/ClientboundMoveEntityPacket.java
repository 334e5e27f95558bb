// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Holds no entity id or deltas here, unlike the game.
 */
public class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected ClientboundMoveEntityPacket() {
    }

    public static class Pos extends ClientboundMoveEntityPacket {
    }

    public static class PosRot extends ClientboundMoveEntityPacket {
    }
}
