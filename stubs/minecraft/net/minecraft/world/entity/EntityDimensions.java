// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height) {
    public static final EntityDimensions DEFAULT = new EntityDimensions(0.6F, 1.8F);

    public AABB makeBoundingBox(Vec3 at) {
        double half = width / 2.0;
        return new AABB(at.x - half, at.y, at.z - half, at.x + half, at.y + height, at.z + half);
    }
}
