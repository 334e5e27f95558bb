// Stand-in for the game: only what this mod calls.
package net.minecraft.core.particles;

/**
 * Lacks the game's getType().
 */
public interface ParticleOptions {
}
