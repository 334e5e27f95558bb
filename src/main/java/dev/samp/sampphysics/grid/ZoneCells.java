package dev.samp.sampphysics.grid;

import dev.samp.sampphysics.pod.Pod;

import java.util.BitSet;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

/**
 * Grid of zone cells: which pod holds each cell and which cells are spoken for.
 */
public final class ZoneCells {
    /** log2 of one side of the grid, in cells */
    private final int sideBits;
    private final int zoneBits;
    private final int cornerX;
    private final int cornerZ;
    /** the pod in each cell, indexed by slot */
    private final Pod[] holders;
    /** bit clear means the cell is free for a new pod */
    private final BitSet spokenFor;

    ZoneCells(final int sideBits, final int zoneBits, final int cornerX, final int cornerZ) {
        this.sideBits = sideBits;
        this.zoneBits = zoneBits;
        this.cornerX = cornerX;
        this.cornerZ = cornerZ;
        // One slot per cell, side 2^sideBits. For example, sideBits 3 gives 8 × 8 = 64 slots.
        this.holders = new Pod[(1 << sideBits) << sideBits];
        this.spokenFor = new BitSet(this.holders.length);
    }

    /** which cell a chunk falls into */
    public int cellX(final int chunkX) {
        // The arithmetic shift floors negative chunks. For example, with zoneBits 4 and cornerX 2,
        // chunk 70 gives 4 - 2 = 2, and chunk -1 gives -1 - 2 = -3, which is outside.
        return (chunkX >> this.zoneBits) - this.cornerX;
    }

    public int cellZ(final int chunkZ) {
        return (chunkZ >> this.zoneBits) - this.cornerZ;
    }

    public int cornerX() {
        return this.cornerX;
    }

    public int cornerZ() {
        return this.cornerZ;
    }

    public boolean coversChunk(final int chunkX, final int chunkZ) {
        return this.inside(this.cellX(chunkX), this.cellZ(chunkZ));
    }

    /**
     * First cell that is not spoken for, or null when the grid is full.
     */
    @Nullable
    public Vector2i firstOpen() {
        final int count = 1 << this.sideBits;

        for (int x = 0; x < count; x++) {
            for (int z = 0; z < count; z++) {
                // Scans x first, then z, so the lowest free x column wins, then the lowest z in
                // it.
                if (!this.spokenFor.get(this.slot(x, z))) {
                    return new Vector2i(x, z);
                }
            }
        }

        return null;
    }

    public boolean inside(final int cellX, final int cellZ) {
        final int count = 1 << this.sideBits;

        return cellX >= 0 && cellZ >= 0 && cellX < count && cellZ < count;
    }

    /**
     * The pod holding this cell, or null when the cell is empty or outside the grid.
     */
    @Nullable
    public Pod podAt(final int cellX, final int cellZ) {
        return this.inside(cellX, cellZ) ? this.holders[this.slot(cellX, cellZ)] : null;
    }

    @Nullable
    public Pod podOfChunk(final int chunkX, final int chunkZ) {
        return this.podAt(this.cellX(chunkX), this.cellZ(chunkZ));
    }

    /**
     * Marks a cell as spoken for without placing a pod in it.
     */
    public void reserve(final int cellX, final int cellZ) {
        // There is no bounds check here, unlike podAt. The caller must pass a cell that is inside.
        this.spokenFor.set(this.slot(cellX, cellZ));
    }

    public int zoneBits() {
        return this.zoneBits;
    }

    void empty(final int cellX, final int cellZ, final boolean alsoFreeCell) {
        final int slot = this.slot(cellX, cellZ);

        this.holders[slot] = null;
        // With alsoFreeCell false, the cell stays spoken for, so firstOpen will not hand it out.
        if (alsoFreeCell) {
            this.spokenFor.clear(slot);
        }
    }

    /** also marks the cell as spoken for */
    void fill(final int cellX, final int cellZ, final Pod pod) {
        final int slot = this.slot(cellX, cellZ);

        this.holders[slot] = pod;
        this.spokenFor.set(slot);
    }

    int size() {
        return this.holders.length;
    }

    private int slot(final int cellX, final int cellZ) {
        // Row-major by z, for example sideBits 3 and cell (2, 1) give 2 + 8 = 10. An x outside the
        // grid would land in another row.
        return cellX + (cellZ << this.sideBits);
    }
}
