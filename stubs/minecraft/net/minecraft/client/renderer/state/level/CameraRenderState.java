// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
