// Stand-in for the game: only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

// Holds what is registered, by id and back, in registration order.
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registerForHolder(registry, id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        // Only a repeated id is refused; registering the same value under a second id just
        // repoints byValue, while the game's registry also refuses a duplicate value.
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        registry.byId.put(id, holder);
        registry.byValue.put(value, holder);
        return holder;
    }

    public @Nullable T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public boolean containsKey(ResourceKey<T> key) {
        return byId.containsKey(key.identifier());
    }

    // Plain: numeric ids are not kept.
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
        };
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> holder = byId.get(key.identifier());
        if (holder == null) {
            throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        }
        return holder;
    }

    // The entries bound to the tag, or nothing when no entry is.
    public Optional<List<Holder<T>>> get(TagKey<T> tag) {
        // Since Holder.is is always false in this stub, this always gives an empty Optional; the
        // game returns the tag's named holder set.
        List<Holder<T>> members = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) {
            if (holder.is(tag)) members.add(holder);
        }
        return members.isEmpty() ? Optional.empty() : Optional.of(members);
    }
}
