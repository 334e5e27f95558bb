// Stand-in for the game: only what this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    // Plain: no data-driven registries are loaded, so every lookup finds an empty one.
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<T>> own = (ResourceKey<? extends Registry<T>>) (ResourceKey<?>) key;
        return new Registry<>(own);
    }
}
