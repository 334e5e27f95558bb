// Stand-in for Fabric Loader: side and config folder from system properties, mods and entrypoints from every fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Map<String, ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** CLIENT when -Dfabric.side=client, else SERVER. */
    public EnvType getEnvironmentType() {
        return "client".equalsIgnoreCase(System.getProperty("fabric.side")) ? EnvType.CLIENT : EnvType.SERVER;
    }

    /** -Dfabric.configDir, or "config" under the working directory; made if missing. */
    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
            // Writers report their own failure.
        }
        return dir;
    }

    /**
     * Only mods from fabric.mod.json files on the classpath count here, so ids such as minecraft,
     * java and fabricloader are absent unless such a file names them; Fabric Loader lists those
     * built-in mods as well.
     */
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    /** A new instance of every class named under "entrypoints.<key>", mod by mod. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        // Each call makes fresh instances, and an entry of the form Class::member fails with
        // IllegalStateException here; Fabric Loader keeps one instance per entrypoint and accepts
        // such member references.
        List<T> out = new ArrayList<>();
        for (ModContainer mod : mods().values()) {
            JsonObject all = mod.json.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            for (JsonElement entry : all.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    Class<?> found = Class.forName(name, true, loader());
                    out.add(type.cast(found.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException problem) {
                    throw new IllegalStateException("Entrypoint " + name + " of " + mod.getMetadata().getId() + " failed", problem);
                }
            }
        }
        return out;
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : FabricLoader.class.getClassLoader();
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            mods = new LinkedHashMap<>();
            try {
                Enumeration<URL> files = loader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        String id = json.get("id").getAsString();
                        String name = json.has("name") ? json.get("name").getAsString() : id;
                        String text = json.has("version") ? json.get("version").getAsString() : "0";
                        Version version;
                        try {
                            version = Version.parse(text);
                        } catch (VersionParsingException unreadable) {
                            version = new Version.Plain(text);
                        }
                        mods.putIfAbsent(id, new ModContainer(new ModMetadata(id, name, version), json));
                    }
                }
            } catch (IOException problem) {
                throw new IllegalStateException("Could not read fabric.mod.json files", problem);
            }
        }
        return mods;
    }
}
