// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(false, false, -Double.MAX_VALUE, null, false, null);

    private final boolean descending;
    private final boolean alwaysCollideWithFluid;
    private final @Nullable Entity entity;

    protected EntityCollisionContext() {
        this(false, false, 0.0, null, false, null);
    }

    public EntityCollisionContext(boolean descending, boolean alwaysCollideWithFluid, double entityBottom,
            @Nullable ItemStack heldItem, boolean canStandOnFluid, @Nullable Entity entity) {
        this.descending = descending;
        this.alwaysCollideWithFluid = alwaysCollideWithFluid;
        this.entity = entity;
    }

    public EntityCollisionContext(Entity entity, boolean alwaysCollideWithFluid, boolean canStandOnFluid) {
        this(false, alwaysCollideWithFluid, 0.0, null, canStandOnFluid, entity);
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isDescending() {
        return descending;
    }

    @Override
    public boolean alwaysCollideWithFluid() {
        return alwaysCollideWithFluid;
    }
}
