// Stand-in for the game: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionPath(Vec3 endPosition) {
    public static PositionPath of(Vec3 position) { return new PositionPath(position); }
}
