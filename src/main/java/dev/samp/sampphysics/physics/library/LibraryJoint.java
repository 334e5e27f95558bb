package dev.samp.sampphysics.physics.library;

import dev.samp.sampphysics.api.Axis;
import dev.samp.sampphysics.api.SlideLink;
import dev.samp.sampphysics.bridge.NativeScene;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A joint handle in the native library that remembers the body slots at its two ends, so it can be marked gone when
 * one of those bodies leaves the scene.
 */
final class LibraryJoint implements SlideLink {
    /** End indices passed to the library. */
    private static final int FIRST = 0;
    /**
     * The end indices passed to the library for the first and second ends.
     */
    private static final int SECOND = 1;

    private final NativeScene library;
    private final long id;
    private final int first;
    private final int second;
    /**
     * Reused on every read: the first three values are the push and the last three are the twist.
     */
    private final double[] impulses = new double[6];
    private boolean gone;

    LibraryJoint(NativeScene library, long id, int first, int second) {
        this.library = library;
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public void allowContacts(boolean collide) {
        // live() throws once the joint is gone, so no change reaches the library after removal.
        library.jointContacts(live(), collide);
    }

    @Override
    public void drive(Axis axis, double goal, double spring, double damping) {
        library.jointDrive(live(), axis.ordinal(), goal, spring, damping);
    }

    @Override
    public boolean isAlive() {
        return !gone;
    }

    @Override
    public void moveFirstEnd(Vector3dc point, Quaterniondc frame) {
        library.jointEnd(live(), FIRST, point, frame);
    }

    @Override
    public void moveSecondEnd(Vector3dc point, Quaterniondc frame) {
        library.jointEnd(live(), SECOND, point, frame);
    }

    @Override
    public void readImpulses(Vector3d pushInto, Vector3d twistInto) {
        library.readJoint(live(), impulses);
        pushInto.set(impulses[0], impulses[1], impulses[2]);
        twistInto.set(impulses[3], impulses[4], impulses[5]);
    }

    @Override
    public void remove() {
        // The library is asked to unjoin at most once. A later remove, or one after endGone, does
        // nothing.
        if (!gone) {
            library.unjoin(id);
            gone = true;
        }
    }

    /** Marks the joint gone because one of its bodies left the scene, without asking the library to remove it. */
    void endGone() {
        // Once this is set, remove will never call unjoin for this joint.
        gone = true;
    }

    /** Whether either end of this joint is the body in {@code slot}. */
    boolean endsAt(int slot) {
        return first == slot || second == slot;
    }

    long id() {
        return id;
    }

    boolean isGone() {
        return gone;
    }

    private long live() {
        if (gone) {
            throw new IllegalStateException("this joint is gone, it cannot be changed any more");
        }
        return id;
    }
}
