// Stand-in for the game: only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    public void unload(LevelChunk chunk) {
    }

    public void onChunkLoaded(ChunkPos pos) {
    }
}
