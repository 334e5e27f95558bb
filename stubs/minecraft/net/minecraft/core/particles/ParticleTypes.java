// Stand-in for the game: only what this mod calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>();
    public static final SimpleParticleType SPLASH = new SimpleParticleType();
    public static final SimpleParticleType BUBBLE = new SimpleParticleType();
    public static final SimpleParticleType FALLING_HONEY = new SimpleParticleType();

    private ParticleTypes() {
    }
}
