/*
 * Stores a from-inside-a-pod-zone flag on the teleport packet, read and set through
 * InsideFlagExtra. Unlike the move packets, nothing here writes it to or reads it from the network
 * buffer.
 */
package dev.samp.sampphysics.hooks.sync;

import dev.samp.sampphysics.riders.riding.InsideFlagExtra;

import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Holds whether the teleport came from inside a pod zone. */
@Mixin(ClientboundTeleportEntityPacket.class)
public abstract class TeleportPacketFlag implements InsideFlagExtra {

    @Unique
    private boolean sampphysics$fromInside;

    @Override
    public boolean sampphysics$insideZone() {
        return sampphysics$fromInside;
    }

    @Override
    public void sampphysics$setInsideZone(boolean fromInside) {
        this.sampphysics$fromInside = fromInside;
    }
}
