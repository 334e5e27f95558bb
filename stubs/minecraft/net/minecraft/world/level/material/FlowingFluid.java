// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.material;

public class FlowingFluid {
}
