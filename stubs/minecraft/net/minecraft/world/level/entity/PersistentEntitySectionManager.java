// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.entity;

import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T extends EntityAccess> {
    // Private in the game (access widener).
    public final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();

    /**
     * Does nothing here; the game updates entity visibility.
     */
    public void updateChunkStatus(ChunkPos pos, FullChunkStatus status) {
    }
}
