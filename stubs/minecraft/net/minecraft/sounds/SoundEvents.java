// Stand-in for the game: only what this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
    /**
     * Bare objects with no id here, unlike the game's registered sounds.
     */
    public static final SoundEvent AMETHYST_BLOCK_CHIME = new SoundEvent();
    public static final SoundEvent AMETHYST_BLOCK_HIT = new SoundEvent();
    public static final SoundEvent BEEHIVE_DRIP = new SoundEvent();
    public static final SoundEvent PLAYER_SWIM = new SoundEvent();

    protected SoundEvents() {
    }
}
