// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    protected double x;
    protected double y;
    protected double z;
    protected boolean hasPos;

    public boolean hasPosition() {
        return hasPos;
    }

    public double getX(double fallback) {
        return hasPos ? x : fallback;
    }

    public double getY(double fallback) {
        return hasPos ? y : fallback;
    }

    public double getZ(double fallback) {
        return hasPos ? z : fallback;
    }
}
