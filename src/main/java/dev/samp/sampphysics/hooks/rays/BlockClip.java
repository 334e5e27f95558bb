package dev.samp.sampphysics.hooks.rays;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.world.ClipRules;
import dev.samp.sampphysics.world.PodRays;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Clips rays cast in a level across pods.
 */
@Mixin(value = BlockGetter.class, priority = 1100)
public interface BlockClip {

    /**
     * Clips across pods when called on a level and the ray's rules do not keep
     * it to its zone; otherwise runs the original clip.
     *
     * @param context what to trace, and its rules.
     * @param original the single level clip.
     * @return the hit result.
     */
    @WrapMethod(method = "clip")
    private BlockHitResult sampphysics$clipAcrossPods(final ClipContext context, final Operation<BlockHitResult> original) {
        // The rules come from the context's holder and default to plain when none were set.
        final ClipRules rules = ClipRules.of(context);
        // Block getters that are not levels, and rays kept to their zone, take the original clip
        // unchanged.
        return this instanceof Level level && !rules.zoneOnly()
                ? PodRays.clipAcrossPods(level, context, rules, original)
                : original.call(context);
    }
}
