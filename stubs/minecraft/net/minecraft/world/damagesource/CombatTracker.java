// Stand-in for the game: only what this mod calls.
package net.minecraft.world.damagesource;

public class CombatTracker {
}
