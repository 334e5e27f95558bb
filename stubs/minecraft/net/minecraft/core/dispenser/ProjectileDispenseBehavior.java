// Stand-in for the game: only what this mod calls.
package net.minecraft.core.dispenser;

/**
 * Empty here; the game's class dispenses projectiles.
 */
public class ProjectileDispenseBehavior {
}
