// Stand-in for the game: only what this mod calls.
package net.minecraft.commands;

public interface CommandBuildContext {
}
