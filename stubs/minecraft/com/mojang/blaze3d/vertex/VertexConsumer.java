// Stand-in for the game: only what this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /**
     * Drops the vertex here; the game's consumers write it out.
     */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
    }
}
