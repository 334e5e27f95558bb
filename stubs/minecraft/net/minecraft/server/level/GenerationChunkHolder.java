// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class GenerationChunkHolder {
    private final ChunkPos pos;

    public GenerationChunkHolder(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    public FullChunkStatus getFullStatus() { return FullChunkStatus.INACCESSIBLE; }
}
