// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.projectile.Projectile;

public class AbstractArrow extends Projectile {
}
