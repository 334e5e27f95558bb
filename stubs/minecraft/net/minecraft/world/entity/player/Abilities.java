// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
