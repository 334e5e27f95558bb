// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

// Cells of a grid whose boundaries along each axis are given by sorted coordinates (one more than cells).
public class VoxelShape {
    protected final DiscreteVoxelShape shape;
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;

    /**
     * Concrete here, built straight from a grid and coordinates; the game's VoxelShape is
     * abstract.
     */
    VoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) {
        this.shape = shape;
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
    }

    double[] coords(Direction.Axis axis) {
        return axis == Direction.Axis.X ? xs : axis == Direction.Axis.Y ? ys : zs;
    }

    public boolean isEmpty() {
        return shape.isEmpty();
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : coords(axis)[shape.firstFull(axis)];
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : coords(axis)[shape.lastFull(axis)];
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return isEmpty() ? this : new VoxelShape(shape, shifted(xs, dx), shifted(ys, dy), shifted(zs, dz));
    }

    private static double[] shifted(double[] coords, double by) {
        return Arrays.stream(coords).map(c -> c + by).toArray();
    }

    // Whether the point lies in a full cell (boundaries count as inside the cell above them).
    boolean contains(double x, double y, double z) {
        int i = cell(xs, x), j = cell(ys, y), k = cell(zs, z);
        return i >= 0 && j >= 0 && k >= 0 && shape.isFull(i, j, k);
    }

    private static int cell(double[] coords, double v) {
        if (v < coords[0] || v >= coords[coords.length - 1]) return -1;
        int i = Arrays.binarySearch(coords, v);
        return i >= 0 ? i : -i - 2;
    }

    // Full cells merged into boxes: runs along z, widened along x where the next row matches.
    public void forAllBoxes(BoxConsumer consumer) {
        int sx = xs.length - 1, sy = ys.length - 1, sz = zs.length - 1;
        boolean[] used = new boolean[sx * sy * sz];
        for (int y = 0; y < sy; y++) {
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    if (!free(used, x, y, z)) continue;
                    int z1 = z;
                    while (z1 + 1 < sz && free(used, x, y, z1 + 1)) z1++;
                    int x1 = x;
                    while (x1 + 1 < sx && rowFree(used, x1 + 1, y, z, z1)) x1++;
                    for (int i = x; i <= x1; i++) {
                        for (int k = z; k <= z1; k++) used[(i * sy + y) * sz + k] = true;
                    }
                    consumer.consume(xs[x], ys[y], zs[z], xs[x1 + 1], ys[y + 1], zs[z1 + 1]);
                    z = z1;
                }
            }
        }
    }

    private boolean free(boolean[] used, int x, int y, int z) {
        return shape.isFull(x, y, z) && !used[(x * (ys.length - 1) + y) * (zs.length - 1) + z];
    }

    private boolean rowFree(boolean[] used, int x, int y, int z0, int z1) {
        for (int z = z0; z <= z1; z++) {
            if (!free(used, x, y, z)) return false;
        }
        return true;
    }

    public List<AABB> toAabbs() {
        List<AABB> boxes = new ArrayList<>();
        forAllBoxes((x0, y0, z0, x1, y1, z1) -> boxes.add(new AABB(x0, y0, z0, x1, y1, z1)));
        return boxes;
    }

    @FunctionalInterface
    public interface BoxConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
