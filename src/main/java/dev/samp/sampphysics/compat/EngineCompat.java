/*
 * Maps each dye color to its concrete block and its dye item, and passes single calls on players,
 * entities and block states straight through to the game's own methods. It keeps no state, so each
 * method stands alone and can be called in any order.
 */
package dev.samp.sampphysics.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side seams over Minecraft's API. */
public final class EngineCompat {

    /**
     * The private constructor means the class is never instantiated; only its static methods are
     * used.
     */
    private EngineCompat() {}

    /** Dye color to concrete block. */
    public static Block concrete(DyeColor color) {
        // All sixteen DyeColor constants are listed and there is no default branch, so the switch
        // expression is exhaustive. A null color throws NullPointerException at the switch. For
        // example, LIGHT_BLUE gives LIGHT_BLUE_CONCRETE.
        return switch (color) {
            case WHITE -> Blocks.WHITE_CONCRETE;
            case ORANGE -> Blocks.ORANGE_CONCRETE;
            case MAGENTA -> Blocks.MAGENTA_CONCRETE;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_CONCRETE;
            case YELLOW -> Blocks.YELLOW_CONCRETE;
            case LIME -> Blocks.LIME_CONCRETE;
            case PINK -> Blocks.PINK_CONCRETE;
            case GRAY -> Blocks.GRAY_CONCRETE;
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_CONCRETE;
            case CYAN -> Blocks.CYAN_CONCRETE;
            case PURPLE -> Blocks.PURPLE_CONCRETE;
            case BLUE -> Blocks.BLUE_CONCRETE;
            case BROWN -> Blocks.BROWN_CONCRETE;
            case GREEN -> Blocks.GREEN_CONCRETE;
            case RED -> Blocks.RED_CONCRETE;
            case BLACK -> Blocks.BLACK_CONCRETE;
        };
    }

    /** Drop a stack from the player. */
    public static void drop(ServerPlayer player, ItemStack stack) {
        // The stack is handed over as it is, and the flag passed with it is always false here.
        player.drop(stack, false);
    }

    /** Dye color to dye item. */
    public static Item dye(DyeColor color) {
        // This follows the same rule as concrete: each color has its own dye item, and a null
        // color fails at the switch.
        return switch (color) {
            case WHITE -> Items.WHITE_DYE;
            case ORANGE -> Items.ORANGE_DYE;
            case MAGENTA -> Items.MAGENTA_DYE;
            case LIGHT_BLUE -> Items.LIGHT_BLUE_DYE;
            case YELLOW -> Items.YELLOW_DYE;
            case LIME -> Items.LIME_DYE;
            case PINK -> Items.PINK_DYE;
            case GRAY -> Items.GRAY_DYE;
            case LIGHT_GRAY -> Items.LIGHT_GRAY_DYE;
            case CYAN -> Items.CYAN_DYE;
            case PURPLE -> Items.PURPLE_DYE;
            case BLUE -> Items.BLUE_DYE;
            case BROWN -> Items.BROWN_DYE;
            case GREEN -> Items.GREEN_DYE;
            case RED -> Items.RED_DYE;
            case BLACK -> Items.BLACK_DYE;
        };
    }

    /** Put a stack back in the player's inventory. */
    public static void giveBack(Player player, ItemStack stack) {
        // This uses the inventory's put-back method rather than adding the stack directly, so what
        // happens to a stack that does not fit is decided by that method.
        player.getInventory().placeItemBackInInventory(stack);
    }

    /** Whether ice above this block can melt: true if the block below blocks motion. */
    public static boolean iceMeltsAbove(BlockState below) {
        // Only the state of the block below is consulted, so the ice block itself plays no part.
        // For example, an air state below gives false.
        return below.blocksMotion();
    }

    /** The player entity type. */
    public static EntityType<Player> playerType() {
        // The return type is EntityType<Player>, so callers can match player entities without a
        // cast.
        return EntityType.PLAYER;
    }

    /** Swing an arm. */
    public static void swing(LivingEntity entity, InteractionHand hand) {
        entity.swing(hand);
    }

    /** Swing an arm, passing on the updateSelf flag. */
    public static void swing(LivingEntity entity, InteractionHand hand, boolean updateSelf) {
        // The only difference from the two-argument overload is that the caller chooses updateSelf
        // here instead of leaving it to the entity's default.
        entity.swing(hand, updateSelf);
    }
}
