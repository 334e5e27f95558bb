// Stand-in for the game: only what this mod calls.
package net.minecraft.resources;

import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Maps namespace:name ids to files namespace:<folder>/name<extension> and back. */
public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String folder) { return new FileToIdConverter(folder, ".json"); }

    public Identifier fileToId(Identifier file) {
        String path = file.getPath();
        return Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    public Map<Identifier, Resource> listMatchingResources(ResourceManager manager) {
        return manager.listResources(prefix, file -> file.getPath().endsWith(extension));
    }
}
