// Stand-in for the game: only what this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final BlockHitResult hitResult;

    protected UseOnContext() { this(null, null, null); }

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.hitResult = hitResult;
    }

    /**
     * Read from the player here, so null without one; the game keeps the level it is given.
     */
    public Level getLevel() { return player == null ? null : player.level(); }

    public BlockPos getClickedPos() { return hitResult.getBlockPos(); }
}
