/*
 * Intercepts every client command at the start of sendCommand and lets UpdateNotice claim it; a
 * claimed command is cancelled here and never goes to the server.
 */
package dev.samp.sampphysics.hooks.commands;

import dev.samp.sampphysics.updates.UpdateNotice;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

///|
/// Commands answered by the update notice are handled locally and never sent.
@Mixin(ClientPacketListener.class)
public class OwnSettingCommandHook {
    @Inject(method = "sendCommand", at = @At("HEAD"), cancellable = true)
    private void sampphysics$keepOwnSetting(String command, CallbackInfo callback) {
        // When answer returns false the vanilla send runs unchanged.
        if (UpdateNotice.answer(command)) callback.cancel();
    }
}
