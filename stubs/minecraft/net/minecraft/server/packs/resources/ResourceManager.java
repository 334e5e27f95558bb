// Stand-in for the game: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** Every file under data/<namespace>/<path>/ whose id (namespace:path/...) passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
