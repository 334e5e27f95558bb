// Stand-in for the game: only what this mod calls.
package net.minecraft.world.item;

public class Items {
    /**
     * Plain unregistered items here, so only identity checks through ItemStack.is work.
     */
    public static final Item WHITE_DYE = new Item();
    public static final Item ORANGE_DYE = new Item();
    public static final Item MAGENTA_DYE = new Item();
    public static final Item LIGHT_BLUE_DYE = new Item();
    public static final Item YELLOW_DYE = new Item();
    public static final Item LIME_DYE = new Item();
    public static final Item PINK_DYE = new Item();
    public static final Item GRAY_DYE = new Item();
    public static final Item LIGHT_GRAY_DYE = new Item();
    public static final Item CYAN_DYE = new Item();
    public static final Item PURPLE_DYE = new Item();
    public static final Item BLUE_DYE = new Item();
    public static final Item BROWN_DYE = new Item();
    public static final Item GREEN_DYE = new Item();
    public static final Item RED_DYE = new Item();
    public static final Item BLACK_DYE = new Item();
}
