// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.storage;

// A folder of the world, by its path relative to the world folder.
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
