// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, int minY, int logicalHeight) {
    // A dimension's own folder under the world folder.
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }
}
