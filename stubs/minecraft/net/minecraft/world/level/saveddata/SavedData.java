// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
    /**
     * Does nothing here; the game marks the data to be saved.
     */
    public void setDirty(boolean dirty) {
    }
}
