// Stand-in for Fabric Loader: only what this mod calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
