// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No constructor here, so x, y and z stay 0.
 */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    protected double x;
    protected double y;
    protected double z;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
