package dev.samp.sampphysics.kit;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * A throwaway diagnostic log, for instrumenting the engine's code paths. It writes to a file and
 * stops after a fixed number of lines, or for good once writing fails.
 */
public final class Diag {
    private static final File FILE = new File(".sampphysics/debug.log");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final int MAX_LINES = 20_000;

    private static PrintWriter out;
    private static int lines;
    private static boolean failed;

    private Diag() {}

    /** A three-decimal number, the way the diagnostics want it. */
    public static String f(double value) {
        // String.format uses the default locale, so the decimal mark can be a comma. For example,
        // 1.23456 gives "1.235".
        return String.format("%.3f", value);
    }

    /** Tags one line with the time and thread, and writes it. */
    public static synchronized void log(String msg) {
        // After one failed write, every later call returns here and does nothing.
        if (failed || lines >= MAX_LINES) return;
        try {
            // The file is opened on the first line only. Passing false truncates the file, so each
            // run starts fresh; autoflush pushes out every line as it is written.
            if (out == null) {
                FILE.getParentFile().mkdirs();
                out = new PrintWriter(new FileWriter(FILE, false), true);
            }
            out.println("[" + LocalTime.now().format(TIME) + "] [" + Thread.currentThread().getName() + "] " + msg);
            if (++lines == MAX_LINES) out.println("(stopping here, the file is long enough)");
        } catch (Throwable t) {
            failed = true;
        }
    }

    /** Same, with a thrown error beside it, and the top of its stack. */
    public static void log(String msg, Throwable t) {
        // A null t still logs, with "null" after the message.
        log(msg + ": " + t);
        if (t == null) return;
        StackTraceElement[] frames = t.getStackTrace();
        // Each frame goes through log on its own and counts toward the line cap. This method is
        // not synchronized, so lines from other threads can fall between the frames.
        for (int i = 0; i < Math.min(frames.length, 12); i++) log("    at " + frames[i]);
    }
}
