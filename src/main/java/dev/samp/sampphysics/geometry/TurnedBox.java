/*
 * Models an oriented box by its centre, full edge lengths and attitude quaternion. pushOut finds
 * the smallest move that separates two boxes by projecting both sets of eight corners onto fifteen
 * axes: each box's three turned face axes and their nine cross products. Any axis with a gap
 * returns zero at once; otherwise the shortest signed overlap and its axis win. All corners, axes
 * and the spare vectors live in the first box's scratch set, so pushOut allocates nothing beyond
 * an optional result.
 */
package dev.samp.sampphysics.geometry;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A box turned by a rotation: its centre, full edge lengths and attitude. Separating-axis tests
 * use the corners, axes and spare vectors of the box's scratch set.
 */
public final class TurnedBox {
	public static final Vector3dc UP = new Vector3d(0, 1, 0);

	private final Vector3d position = new Vector3d();
	/**
	 * Full edge lengths; corners halves them.
	 */
	private final Vector3d dimensions = new Vector3d();
	private final Quaterniond attitude = new Quaterniond();
	/**
	 * Shared by reference, and pushOut writes only into the first box's set. Boxes that share one
	 * must not be tested on two threads at once.
	 */
	private final ScratchVectors scratch;

	/** A unit-less box at the origin; position, size and attitude are set before use. */
	public TurnedBox(final ScratchVectors scratch) { this.scratch = scratch; }

	/**
	 * Copies the values in, so later changes to the arguments don't move the box.
	 */
	public TurnedBox(final Vector3dc centre, final Vector3dc size, final Quaterniondc attitude, final ScratchVectors scratch) {
		this(scratch);
		this.position.set(centre);
		this.dimensions.set(size);
		this.attitude.set(attitude);
	}

	public TurnedBox(final double x, final double y, final double z, final double sizeX, final double sizeY, final double sizeZ, final Quaterniond attitude, final ScratchVectors scratch) {
		this(new Vector3d(x, y, z), new Vector3d(sizeX, sizeY, sizeZ), attitude, scratch);
	}

	// The live values, not copies.
	public Vector3d getPosition() { return this.position; }
	public Vector3d getDimensions() { return this.dimensions; }
	public Quaterniond getAttitude() { return this.attitude; }

	public void setAttitude(final Quaterniondc attitude) { this.attitude.set(attitude); }

	public void recenterAt(final Vector3dc centre) { this.position.set(centre); }

	/** The smallest move that takes {@code a} out of {@code b}, as a new vector; zero when they are apart. */
	public static Vector3d pushOut(final TurnedBox a, final TurnedBox b) { return pushOut(a, b, new Vector3d()); }

	/**
	 * The smallest move that takes {@code a} out of {@code b}, found over the fifteen separating
	 * axes; zero when they are apart. {@code out} is always overwritten.
	 */
	public static Vector3d pushOut(final TurnedBox a, final TurnedBox b, final Vector3d out) {
		// Only a's scratch is used, so b's set is left alone.
		final ScratchVectors s = a.scratch;
		a.corners(s.oneSide);
		b.corners(s.otherSide);
		final Vector3d[] axes = s.testAxes;
		for (int i = 0; i < 3; i++) {
			// Turns the unit x, y or z vector by each attitude; slots 0-2 hold a's face axes and
			// 3-5 hold b's.
			a.attitude.transform(axes[i].set(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
			b.attitude.transform(axes[3 + i].set(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0));
		}
		for (int i = 0; i < 3; i++) {
			// Slot 6 + i*3 + j holds a's axis i crossed with b's axis j. For example, a's y with
			// b's z lands in slot 11, which fills slots 6-14.
			for (int j = 0; j < 3; j++) axes[6 + i * 3 + j].set(axes[i]).cross(axes[3 + j]);
		}
		double best = Double.MAX_VALUE;
		// Kept apart from spareHigh, which is overwritten for every axis, so the best axis
		// survives the loop.
		final Vector3d bestAxis = s.spareLow.zero();
		for (final Vector3d axis : axes) {
			// Crossed parallel axes give no direction to test.
			if (axis.lengthSquared() < 1.0e-12) continue;
			// Normalized so projected lengths are true distances and overlaps on different axes
			// compare fairly.
			final Vector3d unit = s.spareHigh.set(axis).normalize();
			double lowA = Double.MAX_VALUE, highA = -Double.MAX_VALUE, lowB = Double.MAX_VALUE, highB = -Double.MAX_VALUE;
			for (int k = 0; k < 8; k++) {
				final double pa = s.oneSide[k].dot(unit), pb = s.otherSide[k].dot(unit);
				lowA = Math.min(lowA, pa); highA = Math.max(highA, pa);
				lowB = Math.min(lowB, pb); highB = Math.max(highB, pb);
			}
			// Touching intervals count as apart, matching overlaps in Bounds.
			if (highA <= lowB || highB <= lowA) return out.zero();
			// Moving a along +unit ends at b's high side, along -unit at b's low side.
			final double up = highB - lowA, down = highA - lowB;
			// Example: a on [0,2] and b on [1,5] give up 5 and down 1, so depth is -1, a move of 1
			// along -unit. The sign carries the direction.
			final double depth = up < down ? up : -down;
			// Strict less-than keeps the earlier axis on a tie.
			if (Math.abs(depth) < Math.abs(best)) {
				best = depth;
				bestAxis.set(unit);
			}
		}
		// The unit axis scaled by the signed depth gives the move itself.
		return out.set(bestAxis).mul(best);
	}

	private void corners(final Vector3d[] into) {
		for (int i = 0; i < 8; i++) {
			// Same bit layout as Bounds.fitAround. The local corners at plus or minus half the
			// size are turned about the centre and then moved to the position.
			into[i].set(((i & 1) == 0 ? -0.5 : 0.5) * this.dimensions.x, ((i & 2) == 0 ? -0.5 : 0.5) * this.dimensions.y, ((i & 4) == 0 ? -0.5 : 0.5) * this.dimensions.z);
			this.attitude.transform(into[i]).add(this.position);
		}
	}
}
