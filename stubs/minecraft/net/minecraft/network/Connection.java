// Stand-in for the game: only what this mod calls.
package net.minecraft.network;

/**
 * This class is empty here, with none of the game's channel or packet handling.
 */
public class Connection {
}
