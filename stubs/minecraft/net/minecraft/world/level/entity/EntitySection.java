// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.entity;

import java.util.stream.Stream;

public class EntitySection<T extends EntityAccess> {
    public Stream<T> getEntities() {
        return Stream.empty();
    }

    public boolean remove(T entity) {
        return false;
    }
}
