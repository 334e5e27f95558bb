// Stand-in for the game: only what this mod calls.
package net.minecraft.util;

public class Util {
    public static <T extends Throwable> T pauseInIde(T failure) {
        // Only returns it here; in a development run the game also pauses.
        return failure;
    }
}
