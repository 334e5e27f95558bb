// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator {
}
