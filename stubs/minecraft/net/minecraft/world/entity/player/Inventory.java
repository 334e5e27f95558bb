// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    /**
     * Discards the stack here; the game puts it back in the inventory or drops it.
     */
    public void placeItemBackInInventory(ItemStack stack) {}
}
