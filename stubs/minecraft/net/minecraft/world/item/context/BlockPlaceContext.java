// Stand-in for the game: only what this mod calls.
package net.minecraft.world.item.context;


public class BlockPlaceContext extends UseOnContext {
    protected BlockPlaceContext() {}
}
