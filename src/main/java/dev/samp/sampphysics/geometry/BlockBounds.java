/*
 * Holds an integer box of block cells, inclusive at both ends, with one shared empty box that is
 * never written to. Every changing method goes through set, and set hands back a fresh box instead
 * of writing when it is called on NONE, so callers must keep the returned reference rather than
 * assume the receiver changed. The static around builds one box over many positions. Conversions
 * run both ways: from a double Bounds by flooring, and to the vanilla BoundingBox or a covering
 * AABB one past the max.
 */
package dev.samp.sampphysics.geometry;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3dc;

/**
 * An inclusive box of block cells. The changing methods work in place and return this.
 */
public final class BlockBounds {
	/** The empty box, told apart by identity. It is never changed: a changing method called on it returns a new box instead. Its max lies below its min, so min..max loops run zero times. */
	public static final BlockBounds NONE = new BlockBounds(0, 0, 0, -1, -1, -1);

	/**
	 * Public and unchecked: min may exceed max, and writing these directly on NONE would change
	 * the shared empty box, which set and include never do.
	 */
	public int minX, minY, minZ, maxX, maxY, maxZ;

	public BlockBounds() {}

	/**
	 * Goes through set. While NONE itself is being built its static field is still null, so the
	 * guard in set doesn't fire and the fields are written.
	 */
	public BlockBounds(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) { set(minX, minY, minZ, maxX, maxY, maxZ); }

	/**
	 * Copies the fields as they are, so an empty source gives an empty copy that is not NONE by
	 * identity.
	 */
	public BlockBounds(final BlockBounds copyOf) { set(copyOf); }

	/** The box between two block corners, sorted per axis. */
	public BlockBounds(final BlockPos a, final BlockPos b) {
		this(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
			Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
	}

	public BlockBounds(final BoundingBox box) { this(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()); }

	/** The box around the blocks, or {@link #NONE} when there are none. */
	public static BlockBounds around(final Iterable<BlockPos> blocks) {
		// Stays null until the first position, which seeds a one-cell box; later positions widen
		// that same box in place. For example, (1,5,2) then (3,0,2) give 1,0,2 -> 3,5,2.
		BlockBounds box = null;
		for (final BlockPos pos : blocks) {
			if (box == null) box = new BlockBounds(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
			else box.include(pos.getX(), pos.getY(), pos.getZ());
		}
		// An empty iterable returns the shared NONE, so a caller that changes the result must keep
		// what the changing method returns.
		return box == null ? NONE : box;
	}

	public BlockBounds set(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
		// Example: NONE.shift(1, 0, 0) returns a new box 1,0,0 -> 0,-1,-1, which is still empty,
		// and NONE keeps its own fields.
		if (this == NONE) return new BlockBounds(minX, minY, minZ, maxX, maxY, maxZ);
		this.minX = minX; this.minY = minY; this.minZ = minZ;
		this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
		return this;
	}

	public BlockBounds set(final BlockBounds other) { return set(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ); }

	/** The blocks a box of doubles touches: the floor of its min and the block of its max. */
	public BlockBounds set(final Bounds box) {
		// Example: minX -0.5 floors to -1 and maxX 2.0 floors to 2, so a box ending exactly on a
		// block edge takes in the next cell too.
		return set(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ), Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ));
	}

	public BlockBounds shift(final int dx, final int dy, final int dz) {
		return set(this.minX + dx, this.minY + dy, this.minZ + dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
	}

	public BlockBounds grow(final int dx, final int dy, final int dz) {
		// No check is made: a negative amount larger than half the width leaves max below min, so
		// the box reads as empty.
		return set(this.minX - dx, this.minY - dy, this.minZ - dz, this.maxX + dx, this.maxY + dy, this.maxZ + dz);
	}

	public BlockBounds include(final int x, final int y, final int z) {
		// Without this guard, NONE's fields 0 and -1 would join the point; include(5,5,5) would
		// give 0..5 and take in the origin.
		if (this == NONE) return new BlockBounds(x, y, z, x, y, z);
		return set(Math.min(this.minX, x), Math.min(this.minY, y), Math.min(this.minZ, z), Math.max(this.maxX, x), Math.max(this.maxY, y), Math.max(this.maxZ, z));
	}

	public BlockBounds include(final BlockBounds other) {
		// Same reason as above: merging NONE's 0..-1 fields would stretch the result out to the
		// origin.
		if (this == NONE) return new BlockBounds(other);
		return set(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
			Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
	}

	/** Shrinks to the intersection; apart boxes leave a max below a min. */
	public BlockBounds clipTo(final BlockBounds other) {
		// On NONE the result is a new box that stays empty, since each min is at least 0 and each
		// max at most -1.
		return set(Math.max(this.minX, other.minX), Math.max(this.minY, other.minY), Math.max(this.minZ, other.minZ),
			Math.min(this.maxX, other.maxX), Math.min(this.maxY, other.maxY), Math.min(this.maxZ, other.maxZ));
	}

	public boolean holds(final int x, final int y, final int z) {
		// Inclusive on both sides, so it is always false for a box whose max lies below its min on
		// any axis.
		return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY && z >= this.minZ && z <= this.maxZ;
	}

	/** Whether a point lies inside the cells, from each min up to but not including each max + 1. */
	public boolean holds(final Vector3dc point) {
		return point.x() >= this.minX && point.x() < this.maxX + 1 && point.y() >= this.minY && point.y() < this.maxY + 1 && point.z() >= this.minZ && point.z() < this.maxZ + 1;
	}

	/** The number of cells; zero or less when the box is empty. */
	public int volume() {
		// The per-axis counts are inclusive, so 2..4 gives 3 cells.
		final int x = this.maxX - this.minX + 1, y = this.maxY - this.minY + 1, z = this.maxZ - this.minZ + 1;
		// An empty box returns its smallest count: counts of 3, 0 and 5 give 0. NONE gives 0 on
		// every axis.
		return x <= 0 || y <= 0 || z <= 0 ? Math.min(Math.min(x, y), z) : x * y * z;
	}

	/**
	 * Both types are inclusive integer cells, so the fields pass straight through with no +1.
	 */
	public BoundingBox boundingBox() { return new BoundingBox(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ); }

	/** The box that covers the cells, max sides one past the last cells. */
	public AABB aabb() { return new AABB(this.minX, this.minY, this.minZ, this.maxX + 1, this.maxY + 1, this.maxZ + 1); }

	@Override
	public boolean equals(final Object o) {
		// Compares fields, not identity, so a copy of NONE equals NONE, and two empty boxes with
		// different fields are not equal. Emptiness is told by identity or volume, not by equals.
		return o instanceof BlockBounds b && b.minX == this.minX && b.minY == this.minY && b.minZ == this.minZ
			&& b.maxX == this.maxX && b.maxY == this.maxY && b.maxZ == this.maxZ;
	}

	/**
	 * Folds the six fields with 31 in the same order equals reads them, so equal boxes hash alike;
	 * int overflow just wraps. The hash follows mutable fields, so a box must not change while a
	 * hash-based collection holds it.
	 */
	@Override
	public int hashCode() { return ((((this.minX * 31 + this.minY) * 31 + this.minZ) * 31 + this.maxX) * 31 + this.maxY) * 31 + this.maxZ; }

	@Override
	public String toString() { return "BlockBounds[" + this.minX + ", " + this.minY + ", " + this.minZ + " -> " + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]"; }
}
