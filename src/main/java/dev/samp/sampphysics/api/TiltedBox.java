package dev.samp.sampphysics.api;

import dev.samp.sampphysics.geometry.ScratchVectors;
import dev.samp.sampphysics.geometry.TurnedBox;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A turned box, for overlap questions between two such boxes.
 */
public final class TiltedBox {

    private static final ThreadLocal<ScratchVectors> SCRATCH =
            ThreadLocal.withInitial(ScratchVectors::new);

    private final TurnedBox box;

    public TiltedBox(Vector3dc center, Vector3dc size, Quaterniondc rotation) {
        // Every box built on one thread shares that thread's single ScratchVectors.
        this.box = new TurnedBox(center, size, rotation, SCRATCH.get());
    }

    /** The push that separates this box from {@code other}. */
    public Vector3d pushOut(TiltedBox other) {
        return TurnedBox.pushOut(box, other.box);
    }
}
