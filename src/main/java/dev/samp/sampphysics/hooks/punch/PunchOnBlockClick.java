package dev.samp.sampphysics.hooks.punch;

import dev.samp.sampphysics.client.PunchInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports block clicks to the punch input.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class PunchOnBlockClick {

    /** The game client. */
    @Shadow @Final
    private Minecraft minecraft;

    /**
     * Tells the punch input a block was clicked whenever breaking is about to start.
     *
     * @param blockPos the block being broken.
     * @param direction the face being broken through.
     * @param callback the result being returned, ignored.
     */
    @Inject(method = "startDestroyBlock", at = @At("HEAD"))
    private void sampphysics$punch(final BlockPos blockPos, final Direction direction,
            final CallbackInfoReturnable<Boolean> callback) {
        // This runs at the head, before the original decides anything, so a click is reported even
        // when breaking then does not start. The result is never changed or cancelled.
        PunchInput.blockClicked(this.minecraft);
    }
}
