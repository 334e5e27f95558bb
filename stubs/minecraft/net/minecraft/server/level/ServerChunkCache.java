// Stand-in for the game: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final SavedDataStorage dataStorage;

    public ServerChunkCache(SavedDataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    public SavedDataStorage getDataStorage() { return dataStorage; }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.visibleChunkMap.get(ChunkPos.pack(x, z));
        return holder == null ? null : holder.getFullChunkFuture().getNow(ChunkResult.error("not loaded")).orElse(null);
    }

    /**
     * Both do nothing here; in the game, tickets load and keep chunks around the position.
     */
    public void addTicket(Ticket ticket, ChunkPos pos) {}

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
}
