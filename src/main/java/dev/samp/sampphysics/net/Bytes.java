/*
 * Static helpers that read and write the shared pieces of network messages: block boxes, nullable
 * names, points and poses, plus the payload type factory. Each reader takes fields in exactly the
 * order its put counterpart writes them, so the two must change together.
 */
package dev.samp.sampphysics.net;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Small reads and writes every message here uses, written once instead of per message. */
final class Bytes {
    private Bytes() {}

    static BlockBounds blocks(FriendlyByteBuf in) {
        // Six ints, min x, y, z then max x, y, z, matching putBlocks; Java evaluates the arguments
        // left to right, which keeps that order.
        return new BlockBounds().set(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    static String name(FriendlyByteBuf in) {
        // A presence flag comes first, so a null name written by putName reads back as null.
        return in.readNullable(b -> b.readUtf());
    }

    static Vector3dc point(FriendlyByteBuf in) {
        return new Vector3d(in.readDouble(), in.readDouble(), in.readDouble());
    }

    static Pose pose(FriendlyByteBuf in) {
        // Position as three doubles, rotation as four floats x, y, z, w, then pivot as three
        // doubles: 64 bytes in all, the layout putPose writes.
        Pose out = new Pose();
        out.position().set(in.readDouble(), in.readDouble(), in.readDouble());
        out.rotation().set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        out.pivot().set(in.readDouble(), in.readDouble(), in.readDouble());
        return out;
    }

    /** Writes the whole of a block box to {@code out}. */
    static void putBlocks(FriendlyByteBuf out, BlockBounds box) {
        out.writeInt(box.minX).writeInt(box.minY).writeInt(box.minZ)
                .writeInt(box.maxX).writeInt(box.maxY).writeInt(box.maxZ);
    }

    static void putName(FriendlyByteBuf out, String name) {
        out.writeNullable(name, (b, s) -> b.writeUtf(s));
    }

    static void putPoint(FriendlyByteBuf out, Vector3dc point) {
        out.writeDouble(point.x()).writeDouble(point.y()).writeDouble(point.z());
    }

    static void putPose(FriendlyByteBuf out, Pose pose) {
        putPoint(out, pose.position());
        out.writeFloat((float) pose.rotation().x).writeFloat((float) pose.rotation().y)
                .writeFloat((float) pose.rotation().z).writeFloat((float) pose.rotation().w);
        putPoint(out, pose.pivot());
    }

    /** Every message type takes a name in the engine's namespace. */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(Engine.idOf(name));
    }
}
