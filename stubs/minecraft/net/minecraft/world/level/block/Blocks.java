// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    /**
     * Only the type property here; the game's slab also has a waterlogged property.
     */
    public static final Block STONE_SLAB = register("stone_slab",
            new Block(true, EnumProperty.create("type", SlabType.class)));
    /**
     * No level property here, unlike the game's water block, so water has a single state.
     */
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    /**
     * Empty collision here; the game's powder snow can hold up some entities.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(false));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block());
    public static final Block ORANGE_CONCRETE = register("orange_concrete", new Block());
    public static final Block MAGENTA_CONCRETE = register("magenta_concrete", new Block());
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete", new Block());
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", new Block());
    public static final Block LIME_CONCRETE = register("lime_concrete", new Block());
    public static final Block PINK_CONCRETE = register("pink_concrete", new Block());
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block());
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block());
    public static final Block CYAN_CONCRETE = register("cyan_concrete", new Block());
    public static final Block PURPLE_CONCRETE = register("purple_concrete", new Block());
    public static final Block BLUE_CONCRETE = register("blue_concrete", new Block());
    public static final Block BROWN_CONCRETE = register("brown_concrete", new Block());
    public static final Block GREEN_CONCRETE = register("green_concrete", new Block());
    public static final Block RED_CONCRETE = register("red_concrete", new Block());
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block());

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
