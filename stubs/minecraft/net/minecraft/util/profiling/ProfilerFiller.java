// Stand-in for the game: only what this mod calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
