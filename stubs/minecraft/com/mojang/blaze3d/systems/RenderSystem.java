// Stand-in for the game: only what this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    /**
     * Always null here, whereas the game returns the device once it has been created.
     */
    public static GpuDevice tryGetDevice() {
        return null;
    }
}
