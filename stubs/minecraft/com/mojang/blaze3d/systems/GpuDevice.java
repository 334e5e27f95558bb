// Stand-in for the game: only what this mod calls.
package com.mojang.blaze3d.systems;

/**
 * Every getter gives the same fixed text here, while the game's report the actual graphics device.
 */
public class GpuDevice {
    public String getRenderer() {
        return "";
    }

    public String getVendor() {
        return "";
    }

    public String getBackendName() {
        return "";
    }

    public String getVersion() {
        return "";
    }
}
