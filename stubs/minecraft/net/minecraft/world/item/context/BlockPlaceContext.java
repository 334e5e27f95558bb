// Stand-in for the game: only what this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    protected BlockPlaceContext() {}

    public BlockPlaceContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        super(player, hand, hitResult);
    }
}
