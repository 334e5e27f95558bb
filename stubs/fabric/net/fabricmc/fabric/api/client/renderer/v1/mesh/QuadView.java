// Stand-in for Fabric API: only what this mod calls.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.core.Direction;

public interface QuadView {
    /**
     * Fixed values here, unlike Fabric API, where diffuseShade and lightFace report each quad's
     * own shade flag and light face.
     */
    default boolean diffuseShade() {
        return false;
    }

    default Direction lightFace() {
        return null;
    }
}
