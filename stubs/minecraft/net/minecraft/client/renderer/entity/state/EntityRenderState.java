// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    public double distanceToCameraSq;
    public float shadowRadius;
}
