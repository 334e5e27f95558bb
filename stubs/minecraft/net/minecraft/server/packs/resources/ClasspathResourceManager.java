// Stand-in for the game: the server's data packs, as files under data/ in every classpath root and in given pack folders.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ClasspathResourceManager implements ResourceManager {
    private final ClassLoader loader;
    private final List<Path> packs;

    /** Classpath roots first, then each pack folder (one that holds data/) in order; later files win. */
    public ClasspathResourceManager(ClassLoader loader, List<Path> packs) {
        this.loader = loader;
        this.packs = List.copyOf(packs);
    }

    /** The classpath, then every pack folder in the world's datapacks/ folder, by name. */
    public static ClasspathResourceManager forWorld(ClassLoader loader, Path worldFolder) throws IOException {
        Path datapacks = worldFolder.resolve("datapacks");
        List<Path> packs = new ArrayList<>();
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> found = Files.list(datapacks)) {
                // Only folders become packs here, in name order; the game also loads zip packs and
                // follows the world's list of enabled packs.
                found.filter(Files::isDirectory).sorted().forEach(packs::add);
            }
        }
        return new ClasspathResourceManager(loader, packs);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>(Comparator.comparing(Identifier::toString));
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    listJar(((JarURLConnection) root.openConnection()).getJarFileURL().toURI(), path, filter, found);
                } else if (root.getProtocol().equals("file")) {
                    listFolder(Path.of(root.toURI()), path, filter, found);
                }
            }
            for (Path pack : packs) {
                listFolder(pack.resolve("data"), path, filter, found);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    // <data>/<namespace>/<path>/... in a folder
    private static void listFolder(Path data, String path, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                Path start = namespace.resolve(path);
                if (!Files.isDirectory(start)) continue;
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String relative = namespace.relativize(file).toString().replace('\\', '/');
                        add(namespace.getFileName().toString(), relative, file.toUri().toURL(), filter, found);
                    }
                }
            }
        }
    }

    // data/<namespace>/<path>/... in a jar
    private static void listJar(URI jar, String path, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        try (JarFile file = new JarFile(Path.of(jar).toFile())) {
            for (JarEntry entry : file.stream().toList()) {
                String[] parts = entry.getName().split("/", 3);
                if (entry.isDirectory() || parts.length < 3 || !parts[0].equals("data") || !parts[2].startsWith(path + "/")) continue;
                add(parts[1], parts[2], URI.create("jar:" + jar + "!/" + entry.getName()).toURL(), filter, found);
            }
        }
    }

    private static void add(String namespace, String relative, URL url, Predicate<Identifier> filter, Map<Identifier, Resource> found) {
        Identifier id;
        try {
            id = Identifier.fromNamespaceAndPath(namespace, relative);
        } catch (IllegalArgumentException notAnId) {
            return;
        }
        if (filter.test(id)) found.put(id, new Resource(url));
    }
}
