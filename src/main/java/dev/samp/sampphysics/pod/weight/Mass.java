package dev.samp.sampphysics.pod.weight;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Mass {
    /**
     * Shared by every Mass, so give must not run on two threads at once.
     */
    private static final Vector3d LEVER = new Vector3d();
    private static final Vector3d ALONG = new Vector3d();
    private static final Vector3d TURNED = new Vector3d();

    protected double kilograms;
    protected double perKilogram; // 1 / kilograms
    @Nullable protected Vector3d centre; // centre of mass
    protected Matrix3d spread = new Matrix3d().zero(); // inertia tensor
    protected Matrix3d spreadInverse = new Matrix3d().zero();

    protected Mass() {}

    @Nullable public Vector3dc centre() { return this.centre; }

    /** A solid cube centred on the origin: kg / 6 around each axis. */
    public static Mass cube(double kg) {
        Mass mass = new Mass();
        mass.kilograms = kg;
        // kg must be positive: 0 makes perKilogram infinite and the inverse undefined.
        mass.perKilogram = 1 / kg;
        mass.centre = new Vector3d();
        // The identity scaled gives kg / 6 on the diagonal: kg = 12 gives 2 about each axis.
        mass.spread = new Matrix3d().scale(kg / 6);
        mass.spreadInverse = mass.spread.invert(new Matrix3d());
        return mass;
    }

    /** Inverse effective mass for a push at {@code at} along {@code along}: linear part plus the turning part. */
    public double give(Vector3dc at, Vector3dc along) {
        // The push direction is normalized, so only its direction counts. The centre must be set
        // here.
        Vector3d lever = at.sub(this.centre, LEVER).cross(along.normalize(ALONG));
        Vector3d turned = this.spreadInverse.transform(lever, TURNED);
        // Sum of r·(I⁻¹ r) and 1 / m: a push through the centre gives just perKilogram.
        return lever.dot(turned) + this.perKilogram;
    }

    public boolean isEmpty() { return this.kilograms <= 0; }

    public double kilograms() { return this.kilograms; }

    public double perKilogram() { return this.perKilogram; }

    public Matrix3dc spread() { return this.spread; }

    public Matrix3dc spreadInverse() { return this.spreadInverse; }
}
