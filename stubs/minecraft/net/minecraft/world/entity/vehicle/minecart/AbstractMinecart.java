// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;

public class AbstractMinecart extends Entity {
}
