// Stand-in for the game: only what this mod calls.
package net.minecraft;

/**
 * Only five of the game's formatting codes exist here.
 */
public enum ChatFormatting {
    AQUA,
    GOLD,
    GRAY,
    RED,
    YELLOW
}
