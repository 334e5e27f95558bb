// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

// Plain: answers as CollisionContext's defaults.
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext();

    protected EntityCollisionContext() {
    }

    /**
     * All arguments are ignored; the game keeps them to answer the context's questions.
     */
    public EntityCollisionContext(boolean descending, boolean alwaysCollideWithFluid, double entityBottom,
            @Nullable ItemStack heldItem, boolean canStandOnFluid, @Nullable Entity entity) {
    }

    public EntityCollisionContext(Entity entity, boolean alwaysCollideWithFluid, boolean canStandOnFluid) {
    }
}
