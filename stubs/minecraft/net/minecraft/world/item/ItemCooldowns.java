// Stand-in for the game: only what this mod calls.
package net.minecraft.world.item;

public class ItemCooldowns {
    public boolean isOnCooldown(ItemStack stack) { return false; }

    /**
     * Ignored here, so isOnCooldown always stays false, unlike the game.
     */
    public void addCooldown(ItemStack stack, int ticks) {}
}
