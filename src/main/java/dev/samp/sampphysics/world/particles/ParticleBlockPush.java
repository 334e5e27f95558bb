/*
 * Computes the total shift that separates a probe box from the collision shapes of every block
 * cell the box touches. Cells are scanned x first, then y, then z. Each merged box of a cell's
 * shape is tested against the probe as already shifted by earlier boxes, so order matters and a
 * box cleared by an earlier push is skipped.
 */
package dev.samp.sampphysics.world.particles;

import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.shapes.ShapeBoxesExtra;

import java.util.Iterator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Vector3d;

/**
 * Pushes a particle's probe box out of the blocks it overlaps.
 */
final class ParticleBlockPush {
    private ParticleBlockPush() {}

    /**
     * The move that takes the probe out of the collision shapes of the blocks it overlaps: each
     * overlapped box pushes the probe out along its shallowest axis, one box after the other.
     * Zero when the probe overlaps nothing.
     */
    static Vector3d outOfBlocks(ClientLevel level, Bounds probe) {
        Vector3d push = new Vector3d();
        Bounds moved = new Bounds(probe);
        Bounds part = new Bounds();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Cell bounds come from the original probe, so cells the box is pushed into are not
        // visited.
        for (int x = Mth.floor(probe.minX); x <= Mth.floor(probe.maxX); x++) {
            for (int y = Mth.floor(probe.minY); y <= Mth.floor(probe.maxY); y++) {
                for (int z = Mth.floor(probe.minZ); z <= Mth.floor(probe.maxZ); z++) {
                    pos.set(x, y, z);
                    Iterator<Bounds> boxes = ((ShapeBoxesExtra) level.getBlockState(pos).getCollisionShape(level, pos)).sampphysics$mergedBoxes();
                    while (boxes.hasNext()) {
                        // Shape boxes are local to their cell and are shifted to the cell's world
                        // corner; part is reused for each one.
                        part.exactly(boxes.next()).shift(x, y, z);
                        if (!moved.overlaps(part)) continue;
                        double dx = shallowest(moved.minX, moved.maxX, part.minX, part.maxX);
                        double dy = shallowest(moved.minY, moved.maxY, part.minY, part.maxY);
                        double dz = shallowest(moved.minZ, moved.maxZ, part.minZ, part.maxZ);
                        // Only the axis with the smallest move is kept, with ties going to x and
                        // then to y.
                        if (Math.abs(dx) <= Math.abs(dy) && Math.abs(dx) <= Math.abs(dz)) dy = dz = 0;
                        else if (Math.abs(dy) <= Math.abs(dz)) dx = dz = 0;
                        else dx = dy = 0;
                        moved.shift(dx, dy, dz);
                        push.add(dx, dy, dz);
                    }
                }
            }
        }
        return push;
    }

    // The signed move along one axis that takes [low, high] out of [partLow, partHigh].
    private static double shallowest(double low, double high, double partLow, double partHigh) {
        // Example: probe y [0.8, 1.3] against part [0, 1] gives up = 1 - 0.8 = 0.2 and down = 1.3
        // - 0 = 1.3, so the probe moves +0.2. On a tie the negative move wins.
        double up = partHigh - low, down = high - partLow;
        return up < down ? up : -down;
    }
}
