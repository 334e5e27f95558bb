// Stand-in for the game: only what this mod calls.
package net.minecraft.network.protocol;

/**
 * Empty here; the game's Packet declares its type and handle methods.
 */
public interface Packet<T> {
}
