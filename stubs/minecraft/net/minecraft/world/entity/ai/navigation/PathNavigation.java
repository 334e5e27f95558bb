// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
