package dev.samp.sampphysics.bridge;

import dev.samp.sampphysics.physics.reactions.Strikes;

import java.nio.ByteBuffer;

/**
 * JNI entry points of the native physics library.
 *
 * <p>{@link #open} hands back a handle, {@link #run} steps it, and {@link #close} frees it.
 */
public final class NativeEngine {

    /** The library version this build needs. */
    static final int VERSION = 6;

    private NativeEngine() {}

    /** The version the loaded library reports. */
    static native int version();

    /** Open an engine and return its handle. */
    static native long open(double gravityX, double gravityY, double gravityZ, double drag, double contactHertz, double contactDamping,
            int velocityPasses, int positionPasses, int relaxPasses);

    /** Free the engine behind the handle. */
    static native void close(long engine);

    /** Run the engine on the bodies in {@code in} and write the results into {@code out}. */
    static native int run(long engine, ByteBuffer in, int bodies, ByteBuffer out, double dt, int substeps);

    /** Called by the library when a body strikes something; handed on to {@link Strikes}. */
    static boolean struck(int reaction, int x, int y, int z, int otherX, int otherY, int otherZ,
                          double hitX, double hitY, double hitZ, double speed, boolean hasOther) {
        // The library calls struck by its name and signature. Renaming it, making it non-static or
        // changing its parameters breaks the strike reports.
        return Strikes.struck(x, y, z, otherX, otherY, otherZ, hitX, hitY, hitZ, speed, hasOther);
    }
}
