package dev.samp.sampphysics.world;

import net.minecraft.world.level.Level;

/**
 * Lets a world border be told the level it belongs to.
 */
public interface WorldBorderExtra {
	/**
	 * Gives the border the level that owns it, for lookups that need a level.
	 */
	void sampphysics$setBorderLevel(Level level);
}
