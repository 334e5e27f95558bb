package dev.samp.sampphysics.geometry;

import java.util.BitSet;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A box of cells, one bit each, backed by a {@link BitSet}.
 */
public final class CellVolume {
	private final BlockPos min;
	private final BlockPos max;
	private final int width, spanY, depth;
	private final BitSet cells;

	/** A volume spanning the cells from {@code (minX, minY, minZ)} up to and including {@code (maxX, maxY, maxZ)}. */
	public CellVolume(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
		if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("a volume needs its max corner at or past its min corner");
		this.min = new BlockPos(minX, minY, minZ);
		this.max = new BlockPos(maxX, maxY, maxZ);
		// Bounds are inclusive, so equal min and max give a span of 1; volume() multiplies the
		// spans as ints, so their product must fit an int.
		this.width = maxX - minX + 1;
		this.spanY = maxY - minY + 1;
		this.depth = maxZ - minZ + 1;
		// The size is only an initial capacity; every cell starts empty.
		this.cells = new BitSet(volume());
	}

	/**
		 * The bit index of a cell, or -1 when the cell lies outside the volume.
		 */
	public int cellIndex(final int x, final int y, final int z) {
		// x is the coarsest stride and y the finest, so a column along y is contiguous.
		return hasCell(x, y, z) ? (x - min.getX()) * depth * spanY + (z - min.getZ()) * spanY + (y - min.getY()) : -1;
	}

	public int cellsAlongX() { return width; }

	public int cellsAlongY() { return spanY; }

	public int cellsAlongZ() { return depth; }

	public boolean hasCell(final int x, final int y, final int z) {
		return x >= min.getX() && x <= max.getX() && y >= min.getY() && y <= max.getY() && z >= min.getZ() && z <= max.getZ();
	}

	/** The inclusive high corner of the volume. */
	public BlockPos highCorner() { return max; }

	public boolean isFilled(final int x, final int y, final int z) {
		// hasCell runs first because cellIndex gives -1 outside, and BitSet.get(-1) throws.
		return hasCell(x, y, z) && cells.get(cellIndex(x, y, z));
	}

	public BlockPos lowCorner() { return min; }

	public void setFilled(final int x, final int y, final int z, final boolean filled) {
		if (!hasCell(x, y, z)) throw new IllegalArgumentException("that cell is outside the volume");
		cells.set(cellIndex(x, y, z), filled);
	}

	/**
	 * The largest cellIndex is volume() - 1: for min (0, 0, 0) and max (1, 2, 3) the spans are 2,
	 * 3, 4 and cell (1, 2, 3) maps to 1*12 + 3*3 + 2 = 23.
	 */
	public int volume() { return width * spanY * depth; }

	/**
		 * The smallest volume holding every given position, with each of them filled. Null when
		 * there are no positions.
		 */
	@Nullable
	public static CellVolume covering(final Iterable<BlockPos> filled) {
		boolean any = false;
		int x0 = 0, y0 = 0, z0 = 0, x1 = 0, y1 = 0, z1 = 0;
		for (final BlockPos cell : filled) {
			// The first position seeds both corners, so the origin never leaks into the bounds.
			if (!any) { any = true; x0 = x1 = cell.getX(); y0 = y1 = cell.getY(); z0 = z1 = cell.getZ(); continue; }
			x0 = Math.min(x0, cell.getX()); y0 = Math.min(y0, cell.getY()); z0 = Math.min(z0, cell.getZ());
			x1 = Math.max(x1, cell.getX()); y1 = Math.max(y1, cell.getY()); z1 = Math.max(z1, cell.getZ());
		}
		if (!any) return null;
		final CellVolume volume = new CellVolume(x0, y0, z0, x1, y1, z1);
		// filled is walked a second time and must yield the same positions again; a repeated
		// position just sets the same bit.
		for (final BlockPos cell : filled) volume.setFilled(cell.getX(), cell.getY(), cell.getZ(), true);
		return volume;
	}
}
