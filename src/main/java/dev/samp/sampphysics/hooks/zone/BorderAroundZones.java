/*
 * Gives a WorldBorder its level and widens its answers with the zone grid: a spot covered by
 * ZoneChunkAnswers.coversBlock counts as inside and stays unclamped, and an entity in a pod is
 * never near the wall. Until sampphysics$setBorderLevel is called the level is null.
 * isInsideCloseToBorder then leaves vanilla's answer alone, while the other two hooks pass the
 * null on as it is.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.world.Where;
import dev.samp.sampphysics.world.WorldBorderExtra;
import dev.samp.sampphysics.zone.ZoneChunkAnswers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Border answers consult the zones: blocks covered by the zone grid count as inside and are not
 * clamped, and entities in a pod are never close to the border wall.
 */
@Mixin(WorldBorder.class)
public abstract class BorderAroundZones implements WorldBorderExtra {
    /**
     * Set through WorldBorderExtra; stays null for a border that has never been given a level.
     */
    @Unique
    @Nullable
    private Level sampphysics$level;

    @Override
    public void sampphysics$setBorderLevel(Level level) {
        sampphysics$level = level;
    }

    @ModifyReturnValue(method = "isWithinBounds(DDD)Z", at = @At("RETURN"))
    private boolean sampphysics$zoneGridIsInside(boolean inside, double x, double z, double size) {
        // A true answer from vanilla is kept, so the zone grid can only add ground to the inside,
        // never remove it.
        return inside || ZoneChunkAnswers.coversBlock(sampphysics$level, x, z);
    }

    @ModifyReturnValue(method = "clampToBounds(DDD)Lnet/minecraft/core/BlockPos;", at = @At("RETURN"))
    private BlockPos sampphysics$zoneGridStaysUnclamped(
            BlockPos clamped, double x, double y, double z) {
        // For a covered spot the block containing x, y, z is returned, so x = 1e7 stays 1e7
        // instead of being pulled back to the border edge; otherwise vanilla's clamped position
        // stands.
        return ZoneChunkAnswers.coversBlock(sampphysics$level, x, z)
                ? BlockPos.containing(x, y, z)
                : clamped;
    }

    /**
     * Setting false at HEAD skips vanilla's check entirely for an entity in a pod; for anyone else
     * vanilla decides.
     */
    @Inject(method = "isInsideCloseToBorder", at = @At("HEAD"), cancellable = true)
    private void sampphysics$noBorderWallInZones(
            Entity entity, AABB movement, CallbackInfoReturnable<Boolean> callback) {
        // Only levels with a pod grid are affected.
        if (sampphysics$level == null || PodGrid.forLevel(sampphysics$level) == null) {
            return;
        }
        if (Where.pod(entity) != null) {
            callback.setReturnValue(false);
        }
    }
}
