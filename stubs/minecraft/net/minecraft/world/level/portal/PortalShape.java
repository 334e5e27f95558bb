// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.portal;

import net.minecraft.core.Direction;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.Vec3;

public class PortalShape {
    public static Vec3 getRelativePosition(BlockUtil.FoundRectangle rectangle, Direction.Axis axis, Vec3 position, EntityDimensions dimensions) {
        // Always null here, unlike the game, which computes a position.
        return null;
    }
}
