// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.gameevent;

public class EuclideanGameEventListenerRegistry {
}
