/*
 * Gives the player's move packet a setter for its final x, y and z through MovePlayerPacketExtra.
 * @Mutable lets the shadowed fields be written after the packet is built.
 */
package dev.samp.sampphysics.hooks.sync;

import dev.samp.sampphysics.riders.riding.MovePlayerPacketExtra;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/** Lets the server rewrite the position a player's move packet carries. */
@Mixin(ServerboundMovePlayerPacket.class)
public abstract class MovePacketPosition implements MovePlayerPacketExtra {
    @Shadow @Final @Mutable protected double x;
    @Shadow @Final @Mutable protected double y;
    @Shadow @Final @Mutable protected double z;

    @Override
    public void sampphysics$moveTo(double x, double y, double z) {
        // All three coordinates are set together; the packet's other fields keep what they held.
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
