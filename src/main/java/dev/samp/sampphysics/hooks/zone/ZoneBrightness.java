/*
 * Swaps the light engine that a BlockAndLightGetter's brightness methods read. For each queried
 * position, ZoneLightEngines.ownEngine supplies a zone engine when one applies; otherwise the
 * getter's normal engine is kept.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.zone.ZoneLightEngines;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Brightness lookups use the zone's own light engine for a position when it has one.
 */
@Mixin(BlockAndLightGetter.class)
public interface ZoneBrightness {
    /**
     * require = 2 fails unless both getBrightness and getRawBrightness contain the getLightEngine
     * call. The BlockPos argument, found by type, picks the engine.
     */
    @ModifyExpressionValue(method = {"getBrightness", "getRawBrightness"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/BlockAndLightGetter;getLightEngine()Lnet/minecraft/world/level/lighting/LevelLightEngine;"), require = 2)
    private LevelLightEngine sampphysics$zoneLightEngine(LevelLightEngine plain, @Local(argsOnly = true) BlockPos pos) {
        LevelLightEngine own = ZoneLightEngines.ownEngine((BlockAndLightGetter) this, pos);
        return own != null ? own : plain;
    }
}
