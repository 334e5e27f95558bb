/*
 * Creates the mod's entity-type and block tag keys, each named in the mod's namespace through
 * Engine.idOf, for example sampphysics:springy. The keys only name the tags; which entries each
 * tag holds comes from tag data.
 */
package dev.samp.sampphysics;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public class PhysicsTags {

    public static final TagKey<EntityType<?>> STAY_IN_POD = named(Registries.ENTITY_TYPE, "stays_in_pod");
    public static final TagKey<EntityType<?>> BREAK_WITH_POD = named(Registries.ENTITY_TYPE, "removed_with_pod");
    public static final TagKey<EntityType<?>> BREAK_OUTSIDE_ZONE = named(Registries.ENTITY_TYPE, "removed_off_pod");
    public static final TagKey<Block> SPRINGY = named(Registries.BLOCK, "springy");
    public static final TagKey<Block> QUIET_ASSEMBLY_REMOVAL = named(Registries.BLOCK, "moves_quietly");

    /**
     * Loads this class, so the tag keys above are created.
     */
    public static void register() {}

    /**
     * Creates a tag key in the given registry under this mod's namespace.
     */
    private static <T> TagKey<T> named(ResourceKey<? extends Registry<T>> registry, String path) {
        return TagKey.create(registry, Engine.idOf(path));
    }
}
