/*
 * Copies a voxel shape's full cells into a packed bit set, so cells can be erased as they are
 * covered and later restored. Cells are numbered with z changing fastest, then y, then x. A run
 * along z at a fixed x and y is therefore a contiguous range of bits, which the row checks and
 * clears handle one 64-bit word at a time. The constructor keeps an untouched copy, which
 * startOver copies back.
 */
package dev.samp.sampphysics.geometry.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

// Lets the iterator erase cells it has already covered.
public class ScratchVoxelShape extends DiscreteVoxelShape {
    private final long[] bits;
    private final long[] filled;

    public ScratchVoxelShape(DiscreteVoxelShape shape, int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);

        this.bits = new long[(xSize * ySize * zSize + 63) >> 6];

        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (shape.isFull(x, y, z)) {
                        int index = cell(x, y, z);
                        // Java uses only the low six bits of a long shift count, so shifting by
                        // the full index sets bit index mod 64 within word index / 64.
                        this.bits[index >> 6] |= 1L << index;
                    }
                }
            }
        }

        this.filled = this.bits.clone();
    }

    public void clearRow(int zFrom, int zTo, int x, int y) {
        int bitFrom = cell(x, y, zFrom);
        int bitTo = cell(x, y, zTo);

        for (int word = bitFrom >> 6; word <= (bitTo - 1) >> 6; word++) {
            this.bits[word] &= ~wordMask(word, bitFrom, bitTo);
        }
    }

    @Override
    public void fill(int x, int y, int z) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int firstFull(Direction.Axis axis) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        int index = cell(x, y, z);
        // Indices past the last word read as empty instead of throwing.
        return (index >> 6) < this.bits.length && ((this.bits[index >> 6] >>> index) & 1) != 0L;
    }

    public boolean isPatchFull(int xFrom, int xTo, int zFrom, int zTo, int y) {
        int x = xFrom;

        while (x < xTo && isRowFull(zFrom, zTo, x, y)) {
            x++;
        }

        // An empty x range counts as full.
        return x >= xTo;
    }

    public boolean isRowFull(int zFrom, int zTo, int x, int y) {
        // A row one past the x or y edge answers false, which lets callers grow a box until the
        // next row fails without checking bounds themselves.
        if (x >= this.xSize || y >= this.ySize) {
            return false;
        }

        int bitFrom = cell(x, y, zFrom);
        int bitTo = cell(x, y, zTo);

        for (int word = bitFrom >> 6; word <= (bitTo - 1) >> 6; word++) {
            long mask = wordMask(word, bitFrom, bitTo);

            if ((this.bits[word] & mask) != mask) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int lastFull(Direction.Axis axis) {
        throw new UnsupportedOperationException();
    }

    public void startOver() {
        System.arraycopy(this.filled, 0, this.bits, 0, this.bits.length);
    }

    private int cell(int x, int y, int z) {
        return z + this.zSize * (y + this.ySize * x);
    }

    private static long wordMask(int word, int bitFrom, int bitTo) {
        long mask = -1L;

        if (word == (bitFrom >> 6)) {
            mask &= -1L << bitFrom;
        }

        if (word == ((bitTo - 1) >> 6)) { // Keep only the bits below bitTo in the last word
            // A shift by -bitTo is a shift by 64 minus bitTo mod 64, so a bitTo of 70 keeps six
            // bits, and a multiple of 64 keeps the whole word.
            mask &= -1L >>> -bitTo;
        }

        return mask;
    }
}
