package dev.samp.sampphysics.physics.floating;

import net.minecraft.core.BlockPos;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Every block of one floating kind riding one pod, counted as a cloud and not one block at a time. */
final class BlockCloud {
    /** The floating kind this cloud counts. */
    final FloatingFile.Named by;
    /**
     * Offsets are counted from the first block, so the sums stay small and keep their precision
     * far from the world origin.
     */
    private final int fromX;
    private final int fromY;
    private final int fromZ;
    private int blocks;
    /**
     * The sum of the block shares, which need not equal the block count. Every average below
     * divides by it.
     */
    private double shares;
    private double x;
    private double y;
    private double z;
    /**
     * Share-weighted sums of the offset products; with the plain sums they give the covariance.
     */
    private double xx;
    private double xy;
    private double xz;
    private double yy;
    private double yz;
    private double zz;

    BlockCloud(FloatingFile.Named by, BlockPos first) {
        this.by = by;
        this.fromX = first.getX();
        this.fromY = first.getY();
        this.fromZ = first.getZ();
    }

    void add(BlockPos at, double share) {
        blocks++;
        count(at, share);
    }

    boolean isEmpty() {
        // Emptiness goes by block count, not shares, so a cloud of zero-share blocks is kept.
        return blocks <= 0;
    }

    /** Where the cloud's average position lies, measured from the given centre. */
    Vector3d middle(Vector3dc centre, Vector3d into) {
        // The +0.5 moves to the block centre. Example: one block at the first position gives first
        // + 0.5 - centre. With zero shares the result is NaN.
        return into.set(fromX + 0.5 - centre.x() + x / shares,
                fromY + 0.5 - centre.y() + y / shares,
                fromZ + 0.5 - centre.z() + z / shares);
    }

    double shares() {
        return shares;
    }

    /** The cloud's spread about its average position, each block counted as a unit cube. */
    Matrix3d spread(Matrix3d into) {
        double mx = x / shares;
        double my = y / shares;
        double mz = z / shares;
        double cube = 1.0 / 12.0;
        // Covariance as the mean of the product minus the product of the means.
        double sxy = xy / shares - mx * my;
        double sxz = xz / shares - mx * mz;
        double syz = yz / shares - my * mz;
        return into.set(xx / shares - mx * mx + cube, sxy, sxz,
                sxy, yy / shares - my * my + cube, syz,
                sxz, syz, zz / shares - mz * mz + cube);
    }

    /**
     * The share given must equal the one used in add, or the sums drift.
     */
    void take(BlockPos at, double share) {
        blocks--;
        count(at, -share);
    }

    private void count(BlockPos at, double share) {
        double dx = at.getX() - fromX;
        double dy = at.getY() - fromY;
        double dz = at.getZ() - fromZ;
        shares += share;
        x += share * dx;
        y += share * dy;
        z += share * dz;
        xx += share * dx * dx;
        xy += share * dx * dy;
        xz += share * dx * dz;
        yy += share * dy * dy;
        yz += share * dy * dz;
        zz += share * dz * dz;
    }
}
