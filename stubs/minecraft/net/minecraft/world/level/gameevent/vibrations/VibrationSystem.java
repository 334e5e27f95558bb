// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.gameevent.vibrations;

public interface VibrationSystem {
    class Listener {
    }

    class Data {
    }
}
