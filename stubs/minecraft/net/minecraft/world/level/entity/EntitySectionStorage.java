// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.entity;

import java.util.stream.Stream;

public class EntitySectionStorage<T extends EntityAccess> {
    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) {
        return Stream.empty();
    }
}
