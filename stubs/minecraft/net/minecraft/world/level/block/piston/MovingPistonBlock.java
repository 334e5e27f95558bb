// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class MovingPistonBlock extends Block {
}
