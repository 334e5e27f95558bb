package dev.samp.sampphysics.hooks.drawing;

import dev.samp.sampphysics.riders.drawing.PodEntityCulling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets pod culling decide whether a section counts as compiled and visible; a null answer leaves
 * the vanilla check in place.
 */
@Mixin(LevelRenderer.class)
public abstract class SectionsShown {
    /**
     * Runs before the vanilla check. True or false from sectionReady decides the answer; null
     * falls through to vanilla.
     */
    @Inject(method = "isSectionCompiledAndVisible", at = @At("HEAD"), cancellable = true)
    private void sampphysics$podSectionsAreShown(BlockPos origin, CallbackInfoReturnable<Boolean> callback) {
        Boolean shown = PodEntityCulling.sectionReady(Minecraft.getInstance().level, origin);
        if (shown != null) callback.setReturnValue(shown);
    }
}
