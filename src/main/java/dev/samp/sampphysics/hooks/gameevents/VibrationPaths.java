package dev.samp.sampphysics.hooks.gameevents;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.world.PodGameEvents;
import dev.samp.sampphysics.world.Seen;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Schedules vibrations between world positions and checks their occlusion
 * across pods.
 */
@Mixin(VibrationSystem.Listener.class)
public abstract class VibrationPaths {

    /** Moves where the vibration starts and where it lands into the world. */
    @WrapMethod(method = "scheduleVibration")
    private void sampphysics$travelInTheWorld(final ServerLevel level, final VibrationSystem.Data data,
            final Holder<GameEvent> gameEvent, final GameEvent.Context context,
            final Vec3 source, final Vec3 destination, final Operation<Void> original) {
        // Only the start and end are mapped, both through the same level. All other arguments pass
        // through unchanged.
        original.call(level, data, gameEvent, context, Seen.inWorld(level, source), Seen.inWorld(level, destination));
    }

    /** Checks whether the vibration path is occluded across pods. */
    @WrapMethod(method = "isOccluded")
    private static boolean sampphysics$blockedAcrossPods(final Level level, final Vec3 from, final Vec3 to,
            final Operation<Boolean> original) {
        // The original occlusion test is handed over rather than called here, so whether and where
        // it runs is left to occludedAcrossPods.
        return PodGameEvents.occludedAcrossPods(level, from, to, original);
    }
}
