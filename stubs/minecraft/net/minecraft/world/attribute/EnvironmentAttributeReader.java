// Stand-in for the game: only what this mod calls.
package net.minecraft.world.attribute;

public interface EnvironmentAttributeReader {
}
