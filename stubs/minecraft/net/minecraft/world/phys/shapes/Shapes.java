// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = single(0, 0, 0, 1, 1, 1, true);
    private static final VoxelShape EMPTY = single(0, 0, 0, 1, 1, 1, false);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Inverted bounds give the empty shape here; the game's box throws
        // IllegalArgumentException when a min exceeds its max.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) return EMPTY;
        if (minX == 0 && minY == 0 && minZ == 0 && maxX == 1 && maxY == 1 && maxZ == 1) return BLOCK;
        return single(minX, minY, minZ, maxX, maxY, maxZ, true);
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    // Cells of the merged grid are kept where the operation holds for the two shapes.
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        // The game rejects an operation that is true for two empty inputs; here such an operation
        // is applied, but only within the merged grid.
        double[] xs = merged(first, second, Direction.Axis.X);
        double[] ys = merged(first, second, Direction.Axis.Y);
        double[] zs = merged(first, second, Direction.Axis.Z);
        DiscreteVoxelShape cells = new DiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
        for (int x = 0; x < xs.length - 1; x++) {
            for (int y = 0; y < ys.length - 1; y++) {
                for (int z = 0; z < zs.length - 1; z++) {
                    double mx = (xs[x] + xs[x + 1]) / 2, my = (ys[y] + ys[y + 1]) / 2, mz = (zs[z] + zs[z + 1]) / 2;
                    if (op.apply(first.contains(mx, my, mz), second.contains(mx, my, mz))) cells.fill(x, y, z);
                }
            }
        }
        return cells.isEmpty() ? EMPTY : new VoxelShape(cells, xs, ys, zs);
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        return !join(first, second, op).isEmpty();
    }

    private static double[] merged(VoxelShape first, VoxelShape second, Direction.Axis axis) {
        return DoubleStream.concat(Arrays.stream(first.coords(axis)), Arrays.stream(second.coords(axis))).sorted().distinct().toArray();
    }

    private static VoxelShape single(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, boolean full) {
        DiscreteVoxelShape cell = new DiscreteVoxelShape(1, 1, 1);
        if (full) cell.fill(0, 0, 0);
        return new VoxelShape(cell, new double[] {minX, maxX}, new double[] {minY, maxY}, new double[] {minZ, maxZ});
    }
}
