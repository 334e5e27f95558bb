// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.block;

public class SpreadingSnowyBlock {
}
