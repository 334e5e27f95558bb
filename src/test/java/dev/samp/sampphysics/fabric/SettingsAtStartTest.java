/*
 * Starts the mod inside a new class loader with fabric.configDir pointed at a temporary folder.
 * ensureStarted therefore runs its settings step even if another test in this JVM started the mod
 * already. The server settings file is seeded with an out-of-range value and an unknown key. After
 * the start it must hold the clamped value and no unknown key, and the engine settings file must
 * exist.
 */
package dev.samp.sampphysics.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start reads the engine and server settings files from the config folder and writes them back. */
class SettingsAtStartTest {

    @Test
    void startReadsAndRewritesTheSettingsFiles(@TempDir Path config) throws Exception {
        Path server = config.resolve("sampphysics-server.properties");
        Files.writeString(server, "pod_substeps_per_tick = 25\nstale_key = 1\n");
        // The test's own class path is rebuilt as URLs. Its parent is the platform loader, so the
        // mod's classes are loaded again, not handed on to the application loader.
        String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] classPath = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            classPath[i] = Path.of(parts[i]).toUri().toURL();
        }
        // The property and the context loader are saved so the finally block can put them back for
        // later tests.
        String configBefore = System.getProperty("fabric.configDir");
        Thread thread = Thread.currentThread();
        ClassLoader loaderBefore = thread.getContextClassLoader();
        // A class loader of its own starts the mod afresh, whichever test started it in this JVM before.
        try (URLClassLoader fresh = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            System.setProperty("fabric.configDir", config.toString());
            thread.setContextClassLoader(fresh);
            // Reflection is needed: FabricEntry in the new loader is a different class from the
            // one this test was compiled against.
            Class.forName(FabricEntry.class.getName(), true, fresh).getMethod("ensureStarted").invoke(null);
        } finally {
            thread.setContextClassLoader(loaderBefore);
            // A property that was unset before is cleared, not set to null.
            if (configBefore == null) {
                System.clearProperty("fabric.configDir");
            } else {
                System.setProperty("fabric.configDir", configBefore);
            }
        }
        // Read (25 is clamped to the top of its range, 10) and written back with its own keys only.
        String rewritten = Files.readString(server);
        assertTrue(rewritten.contains("pod_substeps_per_tick = 10"), rewritten);
        assertFalse(rewritten.contains("stale_key"), rewritten);
        assertTrue(Files.readString(config.resolve("sampphysics-engine.properties")).contains("pod_tracking_range = "));
    }
}
