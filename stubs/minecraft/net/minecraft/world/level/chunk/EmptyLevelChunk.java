// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class EmptyLevelChunk extends LevelChunk {
    protected EmptyLevelChunk() {
    }

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        // The biome argument is ignored, unlike in the game.
        super(level, pos);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
