// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(new EntityDimensions(0.6F, 1.8F));

    private final EntityDimensions dimensions;
    private final Holder.Reference<EntityType<?>> holder = new Holder.Reference<>(null, this);

    public EntityType(EntityDimensions dimensions) {
        this.dimensions = dimensions;
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return holder; }
}
