/*
 * Wraps the game-event registry's read of a listener's position source while it works out where
 * that listener can be reached. The source the listener reports goes through
 * PodGameEvents.listenFromWorld along with the server level, so range is measured from the
 * listener's place in the world.
 */
package dev.samp.sampphysics.hooks.gameevents;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.world.PodGameEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gameevent.EuclideanGameEventListenerRegistry;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A listener inside a pod is found in range from its spot in the world. */
@Mixin(EuclideanGameEventListenerRegistry.class)
public abstract class ListenersFromWorld {

    @WrapOperation(method = "getPostableListenerPosition", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/gameevent/GameEventListener;getListenerSource()Lnet/minecraft/world/level/gameevent/PositionSource;"))
    private static PositionSource sampphysics$listenFromWorld(GameEventListener listener, Operation<PositionSource> original,
            @Local(argsOnly = true) ServerLevel level) {
        // The original source is always fetched first, and whatever listenFromWorld returns is
        // what the registry goes on with.
        return PodGameEvents.listenFromWorld(level, original.call(listener));
    }
}
