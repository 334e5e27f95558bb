/*
 * Cross-checks sampphysics.mixins.json against the compiled classes. Every name listed under
 * mixins, client or server must be a class file that carries the Mixin annotation. Every top-level
 * annotated class under the config's package must be listed exactly once. Both directions find the
 * annotation by scanning raw class-file bytes with isMixin.
 */
package dev.samp.sampphysics.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;

/** The files that join the mod to its host name what the build holds. */
class ModFilesTest {

    @Test
    void everyHookIsListedOnceAndEveryListedHookExists() throws Exception {
        JsonObject config = read("/sampphysics.mixins.json");
        String pack = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        for (String side : new String[] {"mixins", "client", "server"}) {
            // Listed names are relative to the config's package; a side that is absent is skipped.
            if (config.has(side)) config.getAsJsonArray(side).forEach(name -> listed.add(pack + "." + name.getAsString()));
        }
        for (String name : listed) {
            // A listed name with no class file fails the test here.
            assertTrue(isMixin(getClass().getResource("/" + name.replace('.', '/') + ".class").openStream().readAllBytes()), name);
        }
        List<String> hooks = hookClasses(pack);
        // Equal sizes plus containsAll catch a duplicate entry: it raises the count of listed
        // names above the count of hook classes.
        assertEquals(hooks.size(), listed.size(), "listed more than once or missing: " + listed);
        assertTrue(listed.containsAll(hooks), "not listed: " + hooks.stream().filter(h -> !listed.contains(h)).toList());
    }

    private static List<String> hookClasses(String pack) throws IOException, URISyntaxException {
        // Turning the package folder into a Path needs the classes on the file system, as in a
        // build output folder, not inside a jar.
        Path root = Path.of(ModFilesTest.class.getResource("/" + pack.replace('.', '/')).toURI());
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Names with $ are nested or anonymous classes; skipping them leaves only top-level
            // hooks to count.
            for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).toList()) {
                // A file a/B.class under the package folder becomes pack.a.B.
                if (isMixin(Files.readAllBytes(file))) found.add(pack + "." + root.relativize(file).toString().replace('/', '.').replace(".class", ""));
            }
        }
        return found;
    }

    // The annotation is kept in the class file only, not at run time.
    private static boolean isMixin(byte[] classFile) {
        // ISO_8859_1 maps each byte to one char, so the descriptor
        // Lorg/spongepowered/asm/mixin/Mixin; is matched byte for byte.
        return new String(classFile, StandardCharsets.ISO_8859_1).contains("L" + Mixin.class.getName().replace('.', '/') + ";");
    }

    private JsonObject read(String resource) throws IOException {
        try (var in = new InputStreamReader(getClass().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
