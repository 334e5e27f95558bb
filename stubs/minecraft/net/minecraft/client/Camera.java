// Stand-in for the game: only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    /**
     * Gives null here, and so do the NearPlane getters below, where the game computes the plane
     * from the camera.
     */
    public NearPlane getNearPlane(int fov) {
        return null;
    }

    public static class NearPlane {
        public Vec3 getPointOnPlane(float x, float y) {
            return null;
        }

        public Vec3 getTopLeft() {
            return null;
        }

        public Vec3 getTopRight() {
            return null;
        }

        public Vec3 getBottomLeft() {
            return null;
        }

        public Vec3 getBottomRight() {
            return null;
        }
    }
}
