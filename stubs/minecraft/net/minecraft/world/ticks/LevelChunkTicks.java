// Stand-in for the game: only what this mod calls.
package net.minecraft.world.ticks;

public class LevelChunkTicks<T> implements LevelTickAccess<T> {
}
