// Stand-in for the game: only what this mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public Type getType() {
        // Always MISS here; abstract in the game.
        return Type.MISS;
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
