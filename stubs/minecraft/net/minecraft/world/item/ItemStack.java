// Stand-in for the game: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) { this.item = item; }

    public boolean is(Item other) { return item == other; }

    /**
     * Always true here; the game asks the item whether it may break the block.
     */
    public boolean canDestroyBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }
}
