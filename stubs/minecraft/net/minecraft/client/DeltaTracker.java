// Stand-in for the game: only what this mod calls.
package net.minecraft.client;

public class DeltaTracker {
    /**
     * Always 0 here; the game gives the fraction of the current tick that has passed.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0f;
    }
}
