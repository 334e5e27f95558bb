// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * Null here; the game gives its main camera.
     */
    public Camera getMainCamera() {
        return null;
    }
}
