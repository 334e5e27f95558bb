// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk.status;

import java.util.Set;

import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    public Set<Heightmap.Types> heightmapsAfter() {
        return Set.of();
    }
}
