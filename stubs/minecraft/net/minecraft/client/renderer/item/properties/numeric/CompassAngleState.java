// Stand-in for the game: only what this mod calls.
package net.minecraft.client.renderer.item.properties.numeric;

public class CompassAngleState {
}
