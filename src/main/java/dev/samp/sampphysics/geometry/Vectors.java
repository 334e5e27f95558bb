/*
 * Converts positions between Minecraft's vector and block types and JOML vectors, and finds points
 * inside a block cell or box. Each method that takes an output vector overwrites it and returns
 * it, so calls can be chained. The overload without one allocates a fresh vector and delegates.
 * Every block-point helper goes through atLowerCornerWithOffset, which adds an offset to the
 * block's integer corner. The toMinecraft methods build a new Minecraft object on each call.
 */
package dev.samp.sampphysics.geometry;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector2f;
import org.joml.Vector2fc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;
import org.joml.Vector3ic;

public final class Vectors {
    /**
     * Shared constants are typed as the read-only JOML views, so code holding them through these
     * types cannot change the single instances every caller sees.
     */
    public static final Vector3dc ZERO = new Vector3d();
    public static final Vector3dc ALL_ONES = new Vector3d(1);
    public static final Vector3dc ALL_HALVES = new Vector3d(0.5);

    /**
     * Identity rotation: a default quaternion leaves vectors unturned.
     */
    public static final Quaterniondc NO_TURN = new Quaterniond();

    public static Vector3d atBottomCenterOf(Vec3i blockPos, Vector3d output) {
        return atLowerCornerWithOffset(blockPos, 0.5, 0, 0.5, output);
    }

    public static Vector3d atCenterOf(Vec3i blockPos) {
        return atCenterOf(blockPos, new Vector3d());
    }

    public static Vector3d atCenterOf(Vec3i blockPos, Vector3d output) {
        return atLowerCornerWithOffset(blockPos, 0.5, 0.5, 0.5, output);
    }

    public static Vector3d atLowerCornerOf(Vec3i blockPos) {
        return atLowerCornerOf(blockPos, new Vector3d());
    }

    public static Vector3d atLowerCornerOf(Vec3i blockPos, Vector3d output) {
        return atLowerCornerWithOffset(blockPos, 0, 0, 0, output);
    }

    /**
     * Offsets are added to the block's minimum corner, so block (2, 5, -3) with 0.5, 0, 0.5 gives
     * (2.5, 5.0, -2.5), the centre of its bottom face.
     */
    public static Vector3d atLowerCornerWithOffset(Vec3i blockPos, double dX, double dY, double dZ, Vector3d output) {
        return output.set(blockPos.getX() + dX, blockPos.getY() + dY, blockPos.getZ() + dZ);
    }

    public static Vector3d fromMinecraft(Position position) {
        return fromMinecraft(position, new Vector3d());
    }

    public static Vector2f fromMinecraft(Vec2 vector) {
        return fromMinecraft(vector, new Vector2f());
    }

    public static Vector3i fromMinecraft(Vec3i blockPos) {
        return fromMinecraft(blockPos, new Vector3i());
    }

    public static Vector3d fromMinecraft(Position position, Vector3d output) {
        return output.set(position.x(), position.y(), position.z());
    }

    public static Vector2f fromMinecraft(Vec2 vector, Vector2f output) {
        return output.set(vector.x, vector.y);
    }

    public static Vector3i fromMinecraft(Vec3i blockPos, Vector3i output) {
        return output.set(blockPos.getX(), blockPos.getY(), blockPos.getZ());
    }

    public static Vector3d middleOf(AABB bounds) {
        return middleOf(bounds, new Vector3d());
    }

    public static Vector3d middleOf(AABB bounds, Vector3d output) {
        // Averages each axis's min and max, so a box from (0, 0, 0) to (2, 4, 6) gives (1, 2, 3).
        return output.set((bounds.minX + bounds.maxX) * 0.5, (bounds.minY + bounds.maxY) * 0.5, (bounds.minZ + bounds.maxZ) * 0.5);
    }

    public static Vec3 toMinecraft(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    public static Vec2 toMinecraft(Vector2fc vector) {
        return new Vec2(vector.x(), vector.y());
    }

    public static Vec3i toMinecraft(Vector3ic blockPos) {
        return new Vec3i(blockPos.x(), blockPos.y(), blockPos.z());
    }

    /**
     * Height counts up from the block's floor at its column centre, so a height of 1 reaches the
     * centre of the top face.
     */
    public static Vector3d upFromBlockFloor(Vec3i pos, double height, Vector3d output) {
        return atLowerCornerWithOffset(pos, 0.5, height, 0.5, output);
    }
}
