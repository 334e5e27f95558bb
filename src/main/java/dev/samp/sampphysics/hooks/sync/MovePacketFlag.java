/*
 * Adds a from-inside-a-pod-zone flag to the relative move packets, kept in a field reached through
 * InsideFlagExtra. write appends it as one boolean after the vanilla fields, and read picks it up
 * after vanilla has parsed the rest. Writing last and reading at RETURN keep both sides in the
 * same byte order.
 */
package dev.samp.sampphysics.hooks.sync;

import dev.samp.sampphysics.riders.riding.InsideFlagExtra;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Carries whether the move came from inside a pod zone as a trailing byte. */
@Mixin({ ClientboundMoveEntityPacket.Pos.class, ClientboundMoveEntityPacket.PosRot.class })
public abstract class MovePacketFlag implements InsideFlagExtra {

    // Defaults to false, which is also what a stream without the trailing byte decodes to.
    @Unique
    private boolean sampphysics$fromInside;

    @Inject(method = "write", at = @At("TAIL"))
    private void sampphysics$sendFlag(FriendlyByteBuf buf, CallbackInfo ci) {
        buf.writeBoolean(sampphysics$fromInside);
    }

    // read is static, so the flag is set on the packet it returns rather than on this.
    @Inject(method = "read", at = @At("RETURN"))
    private static void sampphysics$takeFlag(FriendlyByteBuf buf, CallbackInfoReturnable<ClientboundMoveEntityPacket> cir) {
        // Tolerate streams without the trailing byte.
        ((InsideFlagExtra) cir.getReturnValue()).sampphysics$setInsideZone(buf.isReadable() && buf.readBoolean());
    }

    @Override
    public boolean sampphysics$insideZone() {
        return sampphysics$fromInside;
    }

    @Override
    public void sampphysics$setInsideZone(boolean fromInside) {
        this.sampphysics$fromInside = fromInside;
    }
}
