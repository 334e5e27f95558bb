// Stand-in for the game: only what this mod calls.
package net.minecraft.core;

import org.jetbrains.annotations.Nullable;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) {
        this.normal = new Vec3i(x, y, z);
    }

    public static Direction get(AxisDirection sign, Axis axis) {
        for (Direction d : values()) {
            if (d.getAxis() == axis && d.getAxisDirection() == sign) return d;
        }
        throw new IllegalArgumentException();
    }

    // The side whose step is exactly (x, y, z), else the fallback.
    public static Direction getNearest(int x, int y, int z, @Nullable Direction fallback) {
        // The game picks the dominant axis instead, so (5, 0, 1) gives EAST there but the fallback
        // here.
        for (Direction d : values()) {
            if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        }
        return fallback;
    }

    /**
     * A zero vector gives DOWN here; the game starts from a tiny positive bound and so returns
     * NORTH.
     */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        double most = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    // Horizontal facing of a yaw: 0 is south, 90 west, 180 north, 270 east.
    public static Direction fromYRot(double yaw) {
        Direction[] byQuarter = {SOUTH, WEST, NORTH, EAST};
        return byQuarter[Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4)];
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Vec3i getUnitVec3i() {
        return normal;
    }

    public Axis getAxis() {
        return getStepX() != 0 ? Axis.X : getStepY() != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return getStepX() + getStepY() + getStepZ() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Direction getOpposite() {
        return getNearest(-getStepX(), -getStepY(), -getStepZ(), this);
    }

    public enum Axis {
        X, Y, Z;

        public static final Axis[] VALUES = values();

        public int choose(int x, int y, int z) {
            return this == X ? x : this == Y ? y : z;
        }
    }

    public enum AxisDirection {
        POSITIVE(1),
        NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }
}
