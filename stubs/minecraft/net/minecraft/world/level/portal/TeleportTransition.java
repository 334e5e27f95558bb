// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    public static TeleportTransition missingRespawnBlock(ServerPlayer player, PostTeleportTransition then) {
        // Always null here, unlike the game, which builds a transition.
        return null;
    }

    public interface PostTeleportTransition {
    }
}
