/*
 * Wraps both ServerPlayer teleport overloads so the requested coordinates go through Seen.inWorld
 * for the target level before the original teleport runs, while rotation, relative flags and the
 * camera flag pass through unchanged.
 */
package dev.samp.sampphysics.hooks.travel;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.world.Seen;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/** A player's teleport destination is first mapped to where it is seen in the world. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTeleport {
    /**
     * This overload carries no level, so the player's current level is the one consulted.
     */
    @WrapMethod(method = "teleportTo(DDD)V")
    private void sampphysics$landOutsideZones(
            double x, double y, double z, Operation<Void> original) {
        Vec3 destination = Seen.inWorld(((ServerPlayer) (Object) this).level(), new Vec3(x, y, z));
        original.call(destination.x, destination.y, destination.z);
    }

    @WrapMethod(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z")
    private boolean sampphysics$landOutsideZonesIn(
            ServerLevel level,
            double x,
            double y,
            double z,
            Set<Relative> relatives,
            float yRot,
            float xRot,
            boolean resetCamera,
            Operation<Boolean> original) {
        // The destination level is used, not the player's current one, since the teleport may
        // cross levels.
        Vec3 destination = Seen.inWorld(level, new Vec3(x, y, z));
        return original.call(
                level, destination.x, destination.y, destination.z, relatives, yRot, xRot, resetCamera);
    }
}
