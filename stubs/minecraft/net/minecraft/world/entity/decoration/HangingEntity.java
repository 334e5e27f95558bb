// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class HangingEntity extends Entity {
    /**
     * Returns the entity's own bounding box here, not the game's box around the supporting block.
     */
    public AABB calculateSupportBox() { return getBoundingBox(); }
}
