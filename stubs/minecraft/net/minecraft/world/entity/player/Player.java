// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player() {}

    public Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Fixed at 4.5 here; the game reads it from the player's attribute.
     */
    public double blockInteractionRange() { return 4.5; }
    public boolean isLocalPlayer() { return false; }
    public boolean isCreative() { return false; }
    /**
     * Always false here; the game checks the game mode and build permission.
     */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType mode) { return false; }
}
