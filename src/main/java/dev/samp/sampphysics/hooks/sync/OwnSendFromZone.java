/*
 * Brackets the local player's sendPosition with SentFromZone.beforeOwnSend and afterSend, so the
 * position sent is read while SentFromZone has the player on its pod spot.
 */
package dev.samp.sampphysics.hooks.sync;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.samp.sampphysics.riders.keeping.SentFromZone;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;

/** The local player sends its position from its spot on the pod it stands on. */
@Mixin(LocalPlayer.class)
public abstract class OwnSendFromZone {
    // The spot is lent for the whole send and always given back.
    @WrapMethod(method = "sendPosition")
    private void sampphysics$sendFromZone(Operation<Void> original) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        SentFromZone.beforeOwnSend(self);
        try {
            original.call();
        } finally {
            SentFromZone.afterSend(self);
        }
    }
}
