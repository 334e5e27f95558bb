// Stand-in for Fabric Loader: one mod read from a fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    final JsonObject json;

    ModContainer(ModMetadata metadata, JsonObject json) {
        this.metadata = metadata;
        this.json = json;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** Mods here are never nested in another mod. */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }
}
