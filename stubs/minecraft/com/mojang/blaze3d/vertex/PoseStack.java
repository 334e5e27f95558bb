// Stand-in for the game: only what this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/**
 * Both rotations do nothing here; the game's multiply them into the top pose's matrices.
 */
public class PoseStack {
    public void mulPose(Quaternionfc rotation) {
    }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
    }

    public static class Pose {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f pose() {
            return pose;
        }
    }
}
