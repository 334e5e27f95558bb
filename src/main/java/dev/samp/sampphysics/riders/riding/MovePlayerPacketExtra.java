package dev.samp.sampphysics.riders.riding;

/** Sets the position a move packet carries. */
public interface MovePlayerPacketExtra {
    /**
     * All three axes are set in one call; there is no setter for a single axis.
     */
    void sampphysics$moveTo(double x, double y, double z);
}
