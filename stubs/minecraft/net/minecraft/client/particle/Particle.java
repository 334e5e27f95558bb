// Stand-in for the game: only what this mod calls.
package net.minecraft.client.particle;

import net.minecraft.world.phys.AABB;

public class Particle {
    // Protected in the game.
    public double x, y, z;
    public double xo, yo, zo;
    public double xd, yd, zd;

    public AABB getBoundingBox() {
        return null;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Ignores the power and only returns this; the game scales the particle's speed by it.
     */
    public Particle setPower(float power) {
        return this;
    }
}
