package dev.samp.sampphysics.zone;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.grid.PodGrid;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Methods that can replace boring level methods with zone area lookups on the client.
 */
public final class ClientZoneChunks {

    private ClientZoneChunks() {}

    /**
     * Chunk lookup for the client chunk cache: inside the grid, a missing zone chunk is answered with the
     * empty chunk instead of null.
     * @return null for chunks outside of the grid, and the chunk, or the empty chunk, if it is in the grid.
     */
    public static @Nullable LevelChunk chunkOrEmpty(ClientLevel level,
                                                    int chunkX, int chunkZ,
                                                    LevelChunk emptyChunk)
    {
        // Null means the chunk is not a grid chunk. Inside the grid, this never returns null.
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ);
        if (grid == null) return null;

        LevelChunk found = grid.getChunk(new ChunkPos(chunkX, chunkZ));
        return found != null && found.getPos().x() == chunkX && found.getPos().z() == chunkZ ? found : emptyChunk;
    }

    /**
     * Returns true if this level supports zone chunks (does it have a grid?) and if the specified grid slot
     * is a part of that grid; conceptually, all chunks are *either* this or normal chunks.
     */
    public static boolean inGrid(ClientLevel level, int chunkX, int chunkZ) {
        return ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ) != null;
    }

    /**
     * For use in the case of [net.minecraft.client.multiplayer.ClientChunkCache#onLightUpdate];
     * perform a light update on a chunk in a grid.
     *
     * @return true if the chunk index was in the zone
     */
    public static boolean litAtOnce(ClientLevel level, int chunkX, int chunkZ, Runnable atLightUpdate){
        if (!PodGrid.forLevel(level).withinGrid(chunkX, chunkZ)) {
            return false;
        }
        // The update runs first and lighting is computed right away, in this call.
        atLightUpdate.run();
        level.getLightEngine().runLightUpdates();
        return true;
    }

    /**
     * Loads packet chunk data into a zone chunk. The existing zone chunk is refilled if it is at the same
     * position; otherwise it is unloaded and a new chunk is created, filled and added to the grid.
     *
     * @return null for chunks outside of the grid, otherwise the loaded chunk
     */
    public static @Nullable LevelChunk replace(ClientLevel level, int chunkX, int chunkZ, Consumer<LevelChunk> chunkLoader) {
        var grid = PodGrid.forLevel(level);
        // A level with no pod grid is an error here, unlike a position outside the grid, which
        // returns null.
        if (grid == null) {throw new IllegalStateException("Got a zone chunk for a level that has no pod grid");}
        if (!grid.withinGrid(chunkX, chunkZ)) return null;

        var position = new ChunkPos(chunkX, chunkZ);
        // The slot can hold a chunk from another position, so the chunk's own position is checked
        // before reuse.
        LevelChunk existing = grid.getChunk(position);

        LevelChunk chunk;

        if (existing != null && position.equals(existing.getPos())) {
            chunk = existing;
            chunkLoader.accept(chunk);
        } else {
            if (existing != null) {
                // The unload event fires before level.unload, so listeners still see the chunk in
                // the level.
                ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload((ClientLevel) existing.getLevel(), existing);
                level.unload(existing);
            }
            LevelChunk newChunk = new LevelChunk(level,position);
            chunkLoader.accept(newChunk);
            chunk = newChunk;
            // The new chunk joins the grid only after the loader has filled it.
            grid.addLoadedChunk(position, newChunk);
        }

        // Load notification, lighting and the load event run for both the reused and the new
        // chunk, after its data is in.
        level.onChunkLoaded(position);
        level.getLightEngine().setLightEnabled(position, true);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad((ClientLevel) chunk.getLevel(), chunk);
        return chunk;
    }

    /**
     * Biome update for a zone chunk.
     *
     * @return false if the chunk is not in a grid, true otherwise
     */
    public static boolean replaceBiomes(ClientLevel level, int chunkX, int chunkZ, FriendlyByteBuf data) {
        PodGrid grid = ZoneChunkAnswers.gridHolding(level, chunkX, chunkZ);
        if (grid == null) return false;
        LevelChunk original = grid.getChunk(new ChunkPos(chunkX, chunkZ));
        if (original == null || original.getPos().x() != chunkX || original.getPos().z() != chunkZ) {
            // The zone chunk is missing or belongs to another position; skip the biome update.
            Engine.LOGGER.warn("Skipping biomes for missing zone chunk {}, {}",chunkX,chunkZ);
            // Returns true even when skipping, so a grid chunk is always reported as handled.
            return true;
        }
        original.replaceBiomes(data);
        return true;
    }
}
