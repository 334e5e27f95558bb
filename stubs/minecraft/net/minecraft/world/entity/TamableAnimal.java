// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

public class TamableAnimal extends Mob {
    /**
     * Always null here; the game looks the owner up.
     */
    public LivingEntity getOwner() { return null; }
}
