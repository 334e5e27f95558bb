/*
 * Holds a mutable box of doubles used for world and zone space. set sorts each axis, while grow,
 * shift, include, clipTo and exactly write without sorting. This lets a clipped or shrunk box keep
 * max below min, and exactly can copy such a box intact. fitAround rebuilds a box around the eight
 * moved corners of another, or of itself, and toWorld and toZone feed it a pose matrix or its
 * inverse. It converts to and from BlockBounds, and chunkSpan gives the chunk sections touched.
 */
package dev.samp.sampphysics.geometry;

import dev.samp.sampphysics.api.PodPose;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;

/**
 * A mutable box of doubles. The changing methods work in place and return this, so calls chain.
 */
public final class Bounds {
	/**
	 * Sorted only after set. grow, shift, clipTo, exactly and direct writes can leave a max below
	 * its min.
	 */
	public double minX, minY, minZ, maxX, maxY, maxZ;

	public Bounds() {}

	/** The box between two corners; each axis is sorted, so the corners may come in any order. */
	public Bounds(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) { set(x1, y1, z1, x2, y2, z2); }

	public Bounds(final AABB box) { set(box); }

	/** The unit cube of a block. */
	public Bounds(final BlockPos pos) { set(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }

	public Bounds(final Bounds copyOf) { set(copyOf); }

	/** The box that covers the blocks, so its max sides lie one past the last blocks. */
	public Bounds(final BlockBounds blocks) { set(blocks.minX, blocks.minY, blocks.minZ, blocks.maxX + 1, blocks.maxY + 1, blocks.maxZ + 1); }

	/**
	 * Example: set(3,0,0, 1,0,0) gives minX 1 and maxX 3.
	 */
	public Bounds set(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
		this.minX = Math.min(x1, x2); this.minY = Math.min(y1, y2); this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2); this.maxY = Math.max(y1, y2); this.maxZ = Math.max(z1, z2);
		return this;
	}

	/**
	 * Because this sorts, an inverted other comes out flipped into a box with positive size rather
	 * than staying empty; exactly keeps it as it is.
	 */
	public Bounds set(final Bounds other) { return set(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ); }

	/**
	 * Passes through set, so the sides are sorted again on the way in.
	 */
	public Bounds set(final AABB box) { return set(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

	/** Copies the other box as it is, unsorted. */
	public Bounds exactly(final Bounds other) {
		this.minX = other.minX; this.minY = other.minY; this.minZ = other.minZ;
		this.maxX = other.maxX; this.maxY = other.maxY; this.maxZ = other.maxZ;
		return this;
	}

	/** Grows every side outward by the amount; a negative amount shrinks. */
	public Bounds grow(final double amount) { return grow(amount, amount, amount); }

	/**
	 * Nothing is re-sorted: grow(-2) on a width of 0..3 gives 2..1.
	 */
	public Bounds grow(final double dx, final double dy, final double dz) {
		this.minX -= dx; this.minY -= dy; this.minZ -= dz;
		this.maxX += dx; this.maxY += dy; this.maxZ += dz;
		return this;
	}

	public Bounds shift(final double dx, final double dy, final double dz) {
		this.minX += dx; this.minY += dy; this.minZ += dz;
		this.maxX += dx; this.maxY += dy; this.maxZ += dz;
		return this;
	}

	/** Grows to the union with the other box. */
	public Bounds include(final Bounds other) {
		// There is no empty marker here, so including into a fresh new Bounds(), which is all
		// zeros, also takes in the origin.
		this.minX = Math.min(this.minX, other.minX); this.minY = Math.min(this.minY, other.minY); this.minZ = Math.min(this.minZ, other.minZ);
		this.maxX = Math.max(this.maxX, other.maxX); this.maxY = Math.max(this.maxY, other.maxY); this.maxZ = Math.max(this.maxZ, other.maxZ);
		return this;
	}

	/** Shrinks to the intersection with the other box; apart boxes leave a max below a min. */
	public Bounds clipTo(final Bounds other) {
		this.minX = Math.max(this.minX, other.minX); this.minY = Math.max(this.minY, other.minY); this.minZ = Math.max(this.minZ, other.minZ);
		this.maxX = Math.min(this.maxX, other.maxX); this.maxY = Math.min(this.maxY, other.maxY); this.maxZ = Math.min(this.maxZ, other.maxZ);
		return this;
	}

	/** Becomes the box around the eight corners of the given box moved by the matrix. */
	public Bounds fitAround(final Matrix4dc matrix, final Bounds box) {
		// The infinities make the first corner set both low and high on every axis.
		double lowX = Double.POSITIVE_INFINITY, lowY = Double.POSITIVE_INFINITY, lowZ = Double.POSITIVE_INFINITY;
		double highX = Double.NEGATIVE_INFINITY, highY = Double.NEGATIVE_INFINITY, highZ = Double.NEGATIVE_INFINITY;
		final Vector3d corner = new Vector3d();
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i pick max over min for x, y and z, so i = 5 (binary 101) is
			// maxX, minY, maxZ. The eight values cover every corner once.
			matrix.transformPosition((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ, corner);
			lowX = Math.min(lowX, corner.x); lowY = Math.min(lowY, corner.y); lowZ = Math.min(lowZ, corner.z);
			highX = Math.max(highX, corner.x); highY = Math.max(highY, corner.y); highZ = Math.max(highZ, corner.z);
		}
		// Written only after the loop, because box may be this, as in toWorld and toZone; writing
		// earlier would move corners not yet read.
		this.minX = lowX; this.minY = lowY; this.minZ = lowZ;
		this.maxX = highX; this.maxY = highY; this.maxZ = highZ;
		return this;
	}

	/** Turns a zone box into the world box around its turned corners, in place. */
	public Bounds toWorld(final PodPose pose) { return toWorld(pose, new Matrix4d()); }

	/** Turns a world box into the zone box around its turned corners, in place. */
	public Bounds toZone(final PodPose pose) { return toZone(pose, new Matrix4d()); }

	/** As {@link #toWorld(PodPose)}, with a scratch matrix. */
	public Bounds toWorld(final PodPose pose, final Matrix4d scratch) { return fitAround(pose.matrix(scratch), this); }

	/** As {@link #toZone(PodPose)}, with a scratch matrix. */
	public Bounds toZone(final PodPose pose, final Matrix4d scratch) { return fitAround(pose.matrix(scratch).invertAffine(), this); }

	/** Whether the boxes share some inside; faces that only touch don't count. */
	public boolean overlaps(final Bounds other) {
		return this.minX < other.maxX && this.maxX > other.minX
			&& this.minY < other.maxY && this.maxY > other.minY
			&& this.minZ < other.maxZ && this.maxZ > other.minZ;
	}

	public boolean holds(final double x, final double y, final double z) {
		// Inclusive on every face, so a point on a face holds even though a box that only touches
		// that face doesn't overlap.
		return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY && z >= this.minZ && z <= this.maxZ;
	}

	/**
	 * The edge lengths multiplied with no clamp. One inverted axis gives a negative value: edges
	 * 2, -1 and 3 give -6.
	 */
	public double volume() { return (this.maxX - this.minX) * (this.maxY - this.minY) * (this.maxZ - this.minZ); }

	public Vector3d middle() { return middle(new Vector3d()); }

	/**
	 * Halves the sum of each side pair, so an inverted box still gives the point between its
	 * sides.
	 */
	public Vector3d middle(final Vector3d into) { return into.set((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2, (this.minZ + this.maxZ) / 2); }

	/** The edge lengths. */
	public Vector3d extent(final Vector3d into) { return into.set(this.maxX - this.minX, this.maxY - this.minY, this.maxZ - this.minZ); }

	public AABB aabb() { return new AABB(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ); }

	/** The chunk sections the box touches, in section coordinates. */
	public BlockBounds chunkSpan() {
		// Floors, then shifts right by 4. The arithmetic shift divides by 16 rounding down, so
		// -0.5 gives -1, 31.9 gives 1 and -17 gives -2. The sections are inclusive, like any
		// BlockBounds.
		return new BlockBounds(Mth.floor(this.minX) >> 4, Mth.floor(this.minY) >> 4, Mth.floor(this.minZ) >> 4,
			Mth.floor(this.maxX) >> 4, Mth.floor(this.maxY) >> 4, Mth.floor(this.maxZ) >> 4);
	}

	@Override
	public String toString() { return "Bounds[" + this.minX + ", " + this.minY + ", " + this.minZ + " -> " + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]"; }
}
