/*
 * Makes the crosshair raycast hit pods at their drawn position for this frame's partial tick. It
 * wraps the raycastHitResult call inside Minecraft.pick and switches the level view with showDrawn
 * around it. It restores the view in finally, so the drawn poses never outlive the pick, even if
 * the raycast throws.
 */
package dev.samp.sampphysics.hooks.reach;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.pod.Pod;
import dev.samp.sampphysics.world.LevelState;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The crosshair pick sees pods where they are drawn this frame. */
@Mixin(Minecraft.class)
public abstract class MinecraftPick {

    @WrapOperation(
        method = "pick(F)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;raycastHitResult(FLnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/phys/HitResult;"
        )
    )
    private HitResult sampphysics$pickDrawnPods(LocalPlayer player, float partialTick, Entity origin, Operation<HitResult> original) {
        Level level = Minecraft.getInstance().level;
        // With no client level there is no state to switch, so the raycast runs unchanged.
        if (level == null) return original.call(player, partialTick, origin);

        LevelState state = LevelState.of(level);
        // Uses the same partial tick the raycast receives, so the view and the ray agree on the
        // frame.
        Function<Pod, Pose> restore = state.showDrawn(partialTick);
        try {
            return original.call(player, partialTick, origin);
        } finally {
            state.restoreView(restore);
        }
    }
}
