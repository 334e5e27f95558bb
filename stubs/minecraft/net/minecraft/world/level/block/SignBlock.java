// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SignBlock extends Block {
    /**
     * The same centre for every state here, unlike the game.
     */
    public Vec3 getSignHitboxCenterPosition(BlockState state) {
        return new Vec3(0.5, 0.5, 0.5);
    }

    public float getYRotationDegrees(BlockState state) {
        return 0.0F;
    }
}
