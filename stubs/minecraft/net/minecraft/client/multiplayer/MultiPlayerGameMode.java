// Stand-in for the game: only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    /**
     * Always null here; the game gives the local player's game mode.
     */
    public GameType getPlayerMode() {
        return null;
    }
}
