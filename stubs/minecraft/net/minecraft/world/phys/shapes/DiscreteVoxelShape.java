// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;
import net.minecraft.core.Direction;

// A grid of full or empty cells, z varying fastest.
public class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;
    private final BitSet cells;

    /**
     * Concrete and backed by a BitSet here; in the game this class is abstract, and
     * BitSetDiscreteVoxelShape holds the bits.
     */
    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.cells = new BitSet(xSize * ySize * zSize);
    }

    public int getSize(Direction.Axis axis) {
        return axis.choose(xSize, ySize, zSize);
    }

    public boolean isFull(int x, int y, int z) {
        // Out-of-range cells read as empty here, as the game's isFullWide does; the game's isFull
        // does no range check.
        return x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize && cells.get((x * ySize + y) * zSize + z);
    }

    public void fill(int x, int y, int z) {
        cells.set((x * ySize + y) * zSize + z);
    }

    public boolean isEmpty() {
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (isFull(x, y, z)) return false;
                }
            }
        }
        return true;
    }

    // The lowest layer along the axis holding a full cell; the size when none does.
    public int firstFull(Direction.Axis axis) {
        int size = getSize(axis);
        for (int i = 0; i < size; i++) {
            if (layerHasFull(axis, i)) return i;
        }
        return size;
    }

    // One past the highest layer along the axis holding a full cell; 0 when none does.
    public int lastFull(Direction.Axis axis) {
        for (int i = getSize(axis) - 1; i >= 0; i--) {
            if (layerHasFull(axis, i)) return i + 1;
        }
        return 0;
    }

    private boolean layerHasFull(Direction.Axis axis, int layer) {
        int a = axis == Direction.Axis.X ? ySize : xSize;
        int b = axis == Direction.Axis.Z ? ySize : zSize;
        for (int i = 0; i < a; i++) {
            for (int j = 0; j < b; j++) {
                boolean full = switch (axis) {
                    case X -> isFull(layer, i, j);
                    case Y -> isFull(i, layer, j);
                    case Z -> isFull(i, j, layer);
                };
                if (full) return true;
            }
        }
        return false;
    }
}
