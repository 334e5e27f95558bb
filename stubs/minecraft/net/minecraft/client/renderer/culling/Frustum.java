// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /**
     * Always false here, so no box counts as visible; the game tests the box against the view.
     */
    public boolean isVisible(AABB box) {
        return false;
    }
}
