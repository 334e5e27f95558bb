package dev.samp.sampphysics.bridge;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.EngineHooks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Finds, unpacks and loads the native physics library, and notes in
 * {@link EngineHooks#physicsStatus} how that went.
 */
public final class LibraryFile {

    /**
     * NAME must stay above AVAILABLE. Static fields are set in order, and load reads NAME, which
     * would still be null if the two were swapped.
     */
    private static final String NAME = name();

    /**
     * The library is loaded once, when this class is first used. A failure is not retried in that
     * run.
     */
    private static final boolean AVAILABLE = load();

    private LibraryFile() {}

    /** Whether the library is linked in and usable: {@code false} means physics is off and pods stay put. */
    public static boolean available() {
        return AVAILABLE;
    }

    /** Copy this system's build of the library out of the jar. */
    private static void copyBundled(Path to) throws IOException {
        String bundled = "/natives/sampphysics/" + NAME;
        try (InputStream in = LibraryFile.class.getResourceAsStream(bundled)) {
            if (in == null) {
                throw new FileNotFoundException(
                        "this jar has no build of the physics library for this system (" + bundled + ")");
            }
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Load the library and check its version. The file named by the
     * {@code sampphysics.engine.library} property is used as it is; otherwise the bundled build is
     * unpacked first. Any failure is logged and turns physics off.
     *
     * @return whether the library is now loaded and usable
     */
    private static boolean load() {
        String system = System.getProperty("os.name") + " " + System.getProperty("os.arch");
        String override = System.getProperty("sampphysics.engine.library");
        // A relative path lands under the folder the game runs in.
        Path file = override != null ? Path.of(override) : Path.of(".sampphysics", "natives", NAME);
        try {
            if (override == null) {
                file = unpack(file);
            }
            // System.load needs an absolute path.
            System.load(file.toAbsolutePath().toString());
            // A library without this entry point fails here with a link error, which the catch
            // below takes like any other failure.
            int version = NativeEngine.version();
            if (version != NativeEngine.VERSION) {
                throw new IllegalStateException("the library is version " + version + ", this build needs "
                        + NativeEngine.VERSION);
            }
        } catch (Throwable failure) {
            // The catch takes Throwable, so UnsatisfiedLinkError and other errors from loading
            // turn physics off instead of stopping the game.
            String why = withoutHome(String.valueOf(failure));
            EngineHooks.physicsStatus = NAME + " FAILED on " + system + ": " + why;
            Engine.LOGGER.error("SampPhysics could not load its physics library {} on {} ({}). "
                    + "Physics is off: pods stay where they are and nothing is lost. "
                    + "Please report this with your logs.", withoutHome(file.toAbsolutePath().toString()), system, why);
            return false;
        }
        EngineHooks.physicsStatus = NAME + " version " + NativeEngine.VERSION + " loaded";
        Engine.LOGGER.info("SampPhysics physics library {} version {} loaded from {} on {}",
                NAME, NativeEngine.VERSION, withoutHome(file.toAbsolutePath().toString()), system);
        return true;
    }

    /** The bundled file's name for this system. */
    private static String name() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String rawArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Any architecture without arm in its name, such as amd64, is taken as x86_64.
        String arch = rawArch.contains("aarch64") || rawArch.contains("arm") ? "aarch64" : "x86_64";
        if (os.contains("win")) {
            return "sampphysics_engine_" + arch + "_windows.dll";
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return "sampphysics_engine_" + arch + "_macos.dylib";
        }
        return "sampphysics_engine_" + arch + "_linux.so";
    }

    /**
     * Copy the bundled library to {@code file}, overwriting it. When that file cannot be written,
     * for example because a copy of it is loaded and in use, a new file with a unique name in the
     * same folder is used instead.
     *
     * @return where the library is now
     */
    private static Path unpack(Path file) throws IOException {
        Path dir = file.getParent();
        Files.createDirectories(dir);
        try {
            copyBundled(file);
            return file;
        } catch (IOException inUse) {
            // The nanosecond count makes a new name each time, so the copy can sit next to a file
            // that cannot be written.
            Path spare = dir.resolve(System.nanoTime() + "_" + NAME);
            copyBundled(spare);
            return spare;
        }
    }

    /** The text with the game folder shown as {@code .} and the home folder as {@code ~}. */
    private static String withoutHome(String text) {
        // The game folder is replaced first. When it sits inside the home folder, it shows as .
        // rather than as a path under ~.
        String shown = text.replace(Path.of("").toAbsolutePath().toString(), ".");
        String home = System.getProperty("user.home");
        return home == null || home.isEmpty() ? shown : shown.replace(home, "~");
    }
}
