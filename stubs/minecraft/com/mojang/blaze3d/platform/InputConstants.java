// Stand-in for the game: only what this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Always false here; the game asks GLFW whether the key is held in that window.
     */
    public static boolean isKeyDown(Window window, int key) {
        return false;
    }
}
