// Stand-in for the game: only what this mod calls.
package net.minecraft.core;

/**
 * Empty here; the game's IdMap maps values to numeric ids.
 */
public interface IdMap<T> {
}
