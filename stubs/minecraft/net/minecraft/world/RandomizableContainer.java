// Stand-in for the game: only what this mod calls.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;

public interface RandomizableContainer {
    /**
     * Ignored here; the game's method is abstract.
     */
    default void setLootTable(ResourceKey<?> lootTable) {}
}
