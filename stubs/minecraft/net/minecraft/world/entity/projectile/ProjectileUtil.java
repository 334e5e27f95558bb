// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
