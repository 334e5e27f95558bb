// Stand-in for Fabric API: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState {
    /**
     * Stores nothing, and getData reads back null, unlike Fabric API, where getData returns the
     * value last set for the key.
     */
    default <T> void setData(RenderStateDataKey<T> key, T value) {
    }

    default <T> T getData(RenderStateDataKey<T> key) {
        return null;
    }
}
