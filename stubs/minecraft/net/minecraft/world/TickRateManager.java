// Stand-in for the game: only what this mod calls.
package net.minecraft.world;

public class TickRateManager {
    /**
     * Fixed here; in the game the rate and freezing follow the tick command.
     */
    public float tickrate() { return 20.0F; }

    public boolean runsNormally() { return true; }
}
