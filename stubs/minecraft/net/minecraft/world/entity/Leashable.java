// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

public interface Leashable {
    default Entity getLeashHolder() { return null; }
}
