/*
 * Packs a punch on a block into a custom payload: the block position, then the spot and the swing
 * as two points of three doubles each.
 */
package dev.samp.sampphysics.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector3dc;

/** A punch on a block: the block, the spot it landed on and the swing. */
public record PunchMessage(BlockPos block, Vector3dc spot, Vector3dc swing) implements CustomPacketPayload {
    static final Type<PunchMessage> TYPE = Bytes.type("punch");

    static final StreamCodec<FriendlyByteBuf, PunchMessage> CODEC =
            StreamCodec.of(PunchMessage::write, PunchMessage::read);

    @Override public Type<PunchMessage> type() { return TYPE; }

    private static PunchMessage read(FriendlyByteBuf in) {
        // Reads the fields in the order write puts them: block, spot, then swing; spot is held in
        // a local so it is read before swing.
        BlockPos block = in.readBlockPos();
        Vector3dc spot = Bytes.point(in);
        return new PunchMessage(block, spot, Bytes.point(in));
    }

    private static void write(FriendlyByteBuf out, PunchMessage p) {
        out.writeBlockPos(p.block);
        Bytes.putPoint(out, p.spot);
        Bytes.putPoint(out, p.swing);
    }
}
