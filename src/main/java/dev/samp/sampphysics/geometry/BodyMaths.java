package dev.samp.sampphysics.geometry;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterable;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Small pieces of vector and matrix algebra, written out on plain {@code double} locals.
 */
public final class BodyMaths {

	private BodyMaths() {}

	/** {@code out += a * b^T}. */
	public static Matrix3d addOuter(final Vector3dc a, final Vector3dc b, final Matrix3d out) {
		final double ax = a.x(), ay = a.y(), az = a.z();
		final double bx = b.x(), by = b.y(), bz = b.z();
		// JOML names fields column first, so m01 is row 1 of column 0 and takes ay * bx; the other
		// outer-product methods use the same layout.
		return out.set(
			out.m00 + ax * bx, out.m01 + ay * bx, out.m02 + az * bx,
			out.m10 + ax * by, out.m11 + ay * by, out.m12 + az * by,
			out.m20 + ax * bz, out.m21 + ay * bz, out.m22 + az * bz
		);
	}

	/**
		 * Adds the inertia of a point mass sitting at {@code offset} to {@code out}.
		 */
	public static Matrix3d addPointInertia(final Vector3dc offset, final double mass, final Matrix3d out) {
		final double x = offset.x(), y = offset.y(), z = offset.z();
		// Adds mass * (|r|^2 I - r r^T); for offset (1, 0, 0) and mass 2 it adds 2 to m11 and m22
		// and nothing to m00.
		return out.set(
			out.m00 + mass * (y * y + z * z), out.m01 - mass * (y * x), out.m02 - mass * (z * x),
			out.m10 - mass * (x * y), out.m11 + mass * (z * z + x * x), out.m12 - mass * (z * y),
			out.m20 - mass * (x * z), out.m21 - mass * (y * z), out.m22 + mass * (x * x + y * y)
		);
	}

	/**
		 * {@code out += factor * a * b^T}.
		 */
	public static Matrix3d addScaledOuter(final Vector3dc a, final Vector3dc b, final double factor, final Matrix3d out) {
		final double ax = a.x(), ay = a.y(), az = a.z();
		final double bx = b.x(), by = b.y(), bz = b.z();
		return out.set(
			out.m00 + ax * bx * factor, out.m01 + ay * bx * factor, out.m02 + az * bx * factor,
			out.m10 + ax * by * factor, out.m11 + ay * by * factor, out.m12 + az * by * factor,
			out.m20 + ax * bz * factor, out.m21 + ay * bz * factor, out.m22 + az * bz * factor
		);
	}

	/** {@code dot(a, matrix * b)}. */
	public static double dotThrough(final Vector3dc a, final Matrix3dc matrix, final Vector3dc b) {
		return matrix.transform(b, new Vector3d()).dot(a);
	}

	/** Sets {@code out} to {@code a * b^T}, overwriting whatever was there before. */
	public static Matrix3d fillOuter(final Vector3dc a, final Vector3dc b, final Matrix3d out) {
		final double ax = a.x(), ay = a.y(), az = a.z();
		final double bx = b.x(), by = b.y(), bz = b.z();
		return out.set(
			ax * bx, ay * bx, az * bx,
			ax * by, ay * by, az * by,
			ax * bz, ay * bz, az * bz
		);
	}

	/** Sets {@code out} to {@code factor * a * b^T}, see {@link #addScaledOuter}. */
	public static Matrix3d fillOuter(final Vector3dc a, final Vector3dc b, final double factor, final Matrix3d out) {
		final double ax = a.x(), ay = a.y(), az = a.z();
		final double bx = b.x(), by = b.y(), bz = b.z();
		return out.set(
			ax * bx * factor, ay * bx * factor, az * bx * factor,
			ax * by * factor, ay * by * factor, az * by * factor,
			ax * bz * factor, ay * bz * factor, az * bz * factor
		);
	}

	/**
		 * The rotation vector (axis times angle, in radians) that turns {@code before} into {@code
		 * after}, taken the short way around; tiny rotations use a small-angle approximation.
		 */
	public static Vector3d getAngularVelocity(final Quaterniondc before, final Quaterniondc after, final Vector3d out) {
		// For unit inputs, before * step == after, so the rotation is expressed in the frame of
		// before.
		final Quaterniond step = after.difference(before, new Quaterniond()).conjugate();
		// q and -q are the same rotation; a non-negative w keeps the angle at or below pi.
		if (step.w() < 0.0D) step.mul(-1.0D);
		out.set(step.x(), step.y(), step.z());
		// Below about 3e-8 in length the axis cannot be normalized reliably, so sin(angle / 2) is
		// taken as angle / 2.
		if (out.lengthSquared() <= 1.0E-15D) return out.mul(2.0D / step.w());
		// safeAcos clamps w into [-1, 1], so rounding just past 1 gives a zero angle rather than
		// NaN.
		return out.normalize().mul(2.0D * org.joml.Math.safeAcos(step.w()));
	}

	/**
		 * The entry in {@code choices} nearest to {@code turn}, measured squared in quaternion space
		 * on the component magnitudes. The sign of each component of {@code turn} is folded out first
		 * and put back on the result afterward; with no choices the result is the identity.
		 */
	public static Quaterniond roundToGrid(final Quaterniondc turn, final Iterable<Quaterniondc> choices, final Quaterniond out) {
		final boolean nx = turn.x() < 0.0D, ny = turn.y() < 0.0D, nz = turn.z() < 0.0D, nw = turn.w() < 0.0D;
		// Each component becomes minus its magnitude, so adding a candidate below yields candidate
		// minus |turn|.
		final Quaterniond folded = new Quaterniond(nx ? turn.x() : -turn.x(), ny ? turn.y() : -turn.y(), nz ? turn.z() : -turn.z(), nw ? turn.w() : -turn.w());
		final Quaterniond scratch = new Quaterniond();
		Quaterniondc nearest = null;
		// Unit quaternions are at most 4 apart squared, so with unit choices the first candidate
		// always replaces this start.
		double bestDistance = 10.0D;
		for (final Quaterniondc candidate : choices) {
			final double distanceSquared = folded.add(candidate, scratch).lengthSquared();
			// The strict comparison keeps the earlier candidate on a tie.
			if (distanceSquared < bestDistance) { bestDistance = distanceSquared; nearest = candidate; }
		}
		if (nearest == null) out.set(0.0D, 0.0D, 0.0D, 1.0D); else out.set(nearest);
		// With no choices and a negative w this gives the negated identity, which is the same
		// rotation.
		return out.set(nx ? -out.x() : out.x(), ny ? -out.y() : out.y(), nz ? -out.z() : out.z(), nw ? -out.w() : out.w());
	}

	/**
		 * Subsets of the grid rotations, each iterable directly, with the rest of the grid
		 * available through {@link #allOthers}.
		 */
	public enum GridTurns implements ObjectIterable<Quaterniondc> {
		/**
		 * The numbers index GRID; X_AXIS, for example, picks the identity, the half turn and the
		 * quarter turn about x.
		 */
		ALL           (0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
		X_AXIS        (0, 1, 4  ),
		Y_AXIS        (0, 2, 5  ),
		Z_AXIS        (0, 3, 6  ),
		REAL          (0, 4, 5, 6, 10);

		private final ObjectList<Quaterniondc> members;
		private final ObjectList<Quaterniondc> leftOut;

		GridTurns(final int... picked) {
			final List<Quaterniondc> in = new ArrayList<>(), out = new ArrayList<>();
			// GRID belongs to the enclosing class, whose initializer never touches GridTurns, so
			// it is filled before these constants are built.
			for (int k = 0; k < GRID.length; k++) {
				boolean member = false;
				// An index listed twice still adds its entry once, and an index outside GRID picks
				// nothing.
				for (final int i : picked) member |= i == k;
				(member ? in : out).add(GRID[k]);
			}
			this.members = ObjectLists.unmodifiable(new ObjectArrayList<>(in));
			this.leftOut = ObjectLists.unmodifiable(new ObjectArrayList<>(out));
		}

		/** Every grid rotation outside this subset. */
		public ObjectIterable<Quaterniondc> allOthers() { return leftOut::iterator; }

		/** An iterator over this subset's rotations. */
		@Override
		public ObjectIterator<Quaterniondc> iterator() { return members.iterator(); }
	}

	/**
	 * Each group of four is x, y, z, w; gridOf normalizes them, so (1, 0, 0, 1) becomes about
	 * (0.7071, 0, 0, 0.7071).
	 */
	private static final Quaterniondc[] GRID = gridOf(
		0, 0, 0, 1,   1, 0, 0, 0,   0, 1, 0, 0,   0, 0, 1, 0,   1, 0, 0, 1,
		0, 1, 0, 1,   0, 0, 1, 1,   0, 1, 1, 0,   1, 0, 1, 0,   1, 1, 0, 0,
		1, 1, 1, 1
	);

	private static Quaterniondc[] gridOf(final int... parts) {
		final Quaterniondc[] turns = new Quaterniondc[parts.length / 4];
		for (int i = 0; i < turns.length; i++) turns[i] = new Quaterniond(parts[4 * i], parts[4 * i + 1], parts[4 * i + 2], parts[4 * i + 3]).normalize();
		return turns;
	}
}
