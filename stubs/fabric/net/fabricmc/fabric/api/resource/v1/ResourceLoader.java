// Stand-in for Fabric API: keeps the reload listeners of each pack type in registration order for a host to run.
package net.fabricmc.fabric.api.resource.v1;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new HashMap<>();
    private final Map<Identifier, SimpleJsonResourceReloadListener<?>> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, any -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, SimpleJsonResourceReloadListener<?> listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        }
    }

    /** The listeners in registration order. */
    public synchronized Map<Identifier, SimpleJsonResourceReloadListener<?>> reloadListeners() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(listeners));
    }
}
