// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        // Unlike the game, which returns null here, this stub caches an empty supplier.
        return SUPPLIERS.computeIfAbsent(type, unused -> AttributeSupplier.builder().build());
    }
}
