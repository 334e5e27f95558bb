// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.projectile.Projectile;

public class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower;
}
