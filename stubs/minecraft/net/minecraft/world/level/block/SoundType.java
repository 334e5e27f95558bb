// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * Every sound is null here; the game returns real sound events.
     */
    public SoundEvent getBreakSound() {
        return null;
    }

    public SoundEvent getHitSound() {
        return null;
    }

    public SoundEvent getPlaceSound() {
        return null;
    }

    public SoundEvent getFallSound() {
        return null;
    }
}
