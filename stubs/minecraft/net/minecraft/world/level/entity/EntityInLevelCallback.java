// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityInLevelCallback {
    default void onRemove(Entity.RemovalReason reason) {}
}
