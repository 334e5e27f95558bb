package dev.samp.sampphysics.geometry.shapes;

import dev.samp.sampphysics.geometry.Bounds;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

/**
 * Greedy merge: takes a z-run of full cells, stretches it along x, then up y, clearing what it
 * covers so boxes never overlap.
 */
public class ShapeBoxIterator implements Iterator<Bounds> {
    private final ScratchVoxelShape cells;
    private final int xSize;
    private final int ySize;
    private final int zSize;
    /**
     * Cell boundary coordinates; each array needs one more entry than there are cells on its axis.
     */
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    /**
     * The same instance is returned for every box, so copy it before calling next() again.
     */
    private final Bounds box = new Bounds();

    private int x;
    private int y;
    private int z;
    private boolean hasBox;

    public ShapeBoxIterator(DiscreteVoxelShape cells, double[] xs, double[] ys, double[] zs) {
        this.xSize = cells.getSize(Direction.Axis.X);
        this.ySize = cells.getSize(Direction.Axis.Y);
        this.zSize = cells.getSize(Direction.Axis.Z);
        this.cells = new ScratchVoxelShape(cells, this.xSize, this.ySize, this.zSize);
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    @Override
    public boolean hasNext() {
        // Searches only when no box is pending, so repeated hasNext calls don't skip one.
        if (!this.hasBox) {
            this.hasBox = find();
        }

        return this.hasBox;
    }

    @Override
    public Bounds next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        this.hasBox = false;
        return this.box;
    }

    public void startOver() { // Lets the same iterator be reused
        this.cells.startOver();
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.hasBox = false;
    }

    // Finds the first run of full cells from where we are in this row
    private boolean boxStartsInThisRow() {
        while (this.z < this.zSize && !this.cells.isFull(this.x, this.y, this.z)) {
            this.z++;
        }

        if (this.z == this.zSize) {
            return false;
        }

        // z is left just past the run, so the next search resumes after it.
        int zFrom = this.z;

        while (this.z < this.zSize && this.cells.isFull(this.x, this.y, this.z)) {
            this.z++;
        }

        grow(zFrom, this.z);
        return true;
    }

    // Moves up and along to the next full block. Walks the whole grid until it finds one.
    private boolean find() {
        while (this.y < this.ySize) {
            while (this.x < this.xSize) {
                if (boxStartsInThisRow()) {
                    return true;
                }

                this.x++;
                this.z = 0;
            }

            this.y++;
            this.x = 0;
        }

        // A later call rescans from the start and finds only cleared cells.
        this.y = 0;
        return false;
    }

    // Widens and heightens the box from where we started, erasing every cell
    // it covers as it goes so nothing gets checked twice.
    private void grow(int zFrom, int zTo) {
        this.cells.clearRow(zFrom, zTo, this.x, this.y);

        int xLast = this.x;

        // isRowFull is false beyond xSize, so this stops at the grid edge.
        while (this.cells.isRowFull(zFrom, zTo, xLast + 1, this.y)) {
            this.cells.clearRow(zFrom, zTo, ++xLast, this.y);
        }

        int yLast = this.y;

        // A layer is added only if every row x..xLast is full at the next height.
        while (this.cells.isPatchFull(this.x, xLast + 1, zFrom, zTo, yLast + 1)) {
            yLast++;

            for (int row = this.x; row <= xLast; row++) {
                this.cells.clearRow(zFrom, zTo, row, yLast);
            }
        }

        // Maps the box's cell range onto the shape's coordinates
        this.box.set(this.xs[this.x], this.ys[this.y], this.zs[zFrom], this.xs[xLast + 1], this.ys[yLast + 1], this.zs[zTo]);
    }
}
