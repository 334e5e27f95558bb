// Stand-in for the game: only what this mod calls.
package net.minecraft.client.particle;

public class SuspendedParticle extends Particle {
}
