/*
 * Makes the client's rain rendering see pod blocks. The column top used to draw rain becomes the
 * higher of vanilla's heightmap answer and PodRainCover.highestCover for that x and z. The splash
 * position from the first heightmap lookup in tickRainParticles is passed through raiseSplash with
 * the level and column, so splashes can appear on pod blocks instead of the ground below.
 */
package dev.samp.sampphysics.hooks.drawing;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.samp.sampphysics.world.PodRainCover;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

///|
/// Rain stops on pods: its columns end and its splashes land on their blocks.
@Mixin(WeatherEffectRenderer.class)
public abstract class RainOnPods {
    ///| A rain column ends on the highest pod cover when it is above the heightmap.
    @WrapOperation(
        method = "extractRenderState",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"
        )
    )
    private int sampphysics$rainStopsOnPods(
        Level level,
        Heightmap.Types type,
        int x,
        int z,
        Operation<Integer> original
    ) {
        // No cover gives Integer.MIN_VALUE, so the heightmap answer is kept.
        return Math.max(
            original.call(level, type, x, z),
            PodRainCover.highestCover(level, x, PodRainCover.RAIN_COLUMN_OFFSET, z)
        );
    }

    ///| A splash lands on a pod covering its column.
    @WrapOperation(
        method = "tickRainParticles",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;",
            ordinal = 0
        )
    )
    private BlockPos sampphysics$splashOnPods(
        ClientLevel level,
        Heightmap.Types type,
        BlockPos column,
        Operation<BlockPos> original
    ) {
        // Vanilla's heightmap position is computed first and raiseSplash decides what replaces it.
        // Only the first getHeightmapPos call (ordinal 0) is wrapped; any later one stays vanilla.
        return PodRainCover.raiseSplash(original.call(level, type, column), level, column);
    }
}
