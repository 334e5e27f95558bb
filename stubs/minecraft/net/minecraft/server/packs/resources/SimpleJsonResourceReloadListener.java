// Stand-in for the game: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every JSON file of its folder with its codec and hands the results to apply. */
public class SimpleJsonResourceReloadListener<T> {
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    /** Lists and parses the files, then applies them (the profiler passed is null). */
    public void reload(ResourceManager manager) {
        apply(prepare(manager), manager, null);
    }

    /** The parsed files by id; a file that can't be read or decoded is logged and left out. */
    public Map<Identifier, T> prepare(ResourceManager manager) {
        Map<Identifier, T> read = new HashMap<>();
        lister.listMatchingResources(manager).forEach((file, resource) -> {
            Identifier id = lister.fileToId(file);
            JsonElement json;
            try (Reader reader = resource.openAsReader()) {
                json = JsonParser.parseReader(reader);
            } catch (IOException | RuntimeException e) {
                // Errors go to standard error here, where the game writes them to its logger.
                System.err.println("Couldn't parse data file '" + id + "' from '" + file + "': " + e);
                return;
            }
            codec.parse(JsonOps.INSTANCE, json)
                    .ifSuccess(value -> read.put(id, value))
                    .ifError(error -> System.err.println("Couldn't parse data file '" + id + "' from '" + file + "': " + error.message()));
        });
        return read;
    }

    /**
     * Empty body here; in the game apply is abstract, so each listener must define it.
     */
    protected void apply(Map<Identifier, T> files, ResourceManager manager, ProfilerFiller profiler) {}
}
