// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.gameevent;

import java.util.Optional;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface PositionSource {
    default Optional<Vec3> getPosition(Level level) {
        return Optional.empty();
    }
}
