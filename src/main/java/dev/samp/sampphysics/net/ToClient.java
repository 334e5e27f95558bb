/*
 * Defines the payloads the server sends to clients as records, each pairing a Type built through
 * Bytes.type with a StreamCodec. Most codecs write fields by hand through the Bytes helpers and
 * decode by passing reads straight as constructor arguments, which Java evaluates left to right,
 * so each decoder's argument order must match its encoder's write order. PhysicsData and
 * WorldValues instead wrap data Codecs with ByteBufCodecs.fromCodec. Moved is no payload of its
 * own, only an entry inside Poses.
 */
package dev.samp.sampphysics.net;

import com.mojang.serialization.Codec;

import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.physics.blocks.BlockChange;
import dev.samp.sampphysics.physics.blocks.BlockData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/** Every message the server sends to a player. */
public sealed interface ToClient extends CustomPacketPayload {
    /** A pod shown to the client: its cell, id, previous and current pose, block box, optional name and a tick. */
    record PodShown(long cell, UUID id, Pose before, Pose now, BlockBounds blocks,
                    @Nullable String name, int tick) implements ToClient {
        static final Type<PodShown> TYPE = Bytes.type("pod_shown");
        static final StreamCodec<FriendlyByteBuf, PodShown> CODEC = StreamCodec.of(
                (b, p) -> {
                    // Cell as a fixed eight-byte long, then the id, both poses, the box, the
                    // nullable name and the tick as a VarInt; the decoder below reads them in this
                    // same order.
                    b.writeLong(p.cell).writeUUID(p.id);
                    Bytes.putPose(b, p.before);
                    Bytes.putPose(b, p.now);
                    Bytes.putBlocks(b, p.blocks);
                    Bytes.putName(b, p.name);
                    // A VarInt keeps small tick counts short, one byte under 128, but a negative
                    // tick takes five bytes.
                    b.writeVarInt(p.tick);
                },
                b -> new PodShown(b.readLong(), b.readUUID(), Bytes.pose(b), Bytes.pose(b), Bytes.blocks(b), Bytes.name(b), b.readVarInt())
        );

        @Override public Type<PodShown> type() { return TYPE; }
    }

    /** The pod in a cell is ready. */
    record PodReady(long cell) implements ToClient {
        static final Type<PodReady> TYPE = Bytes.type("pod_ready");
        /**
         * Only the eight-byte cell goes on the wire.
         */
        static final StreamCodec<FriendlyByteBuf, PodReady> CODEC =
                StreamCodec.of((b, p) -> b.writeLong(p.cell), b -> new PodReady(b.readLong()));

        @Override public Type<PodReady> type() { return TYPE; }
    }

    /** The pod in a cell is gone. */
    record PodGone(long cell) implements ToClient {
        static final Type<PodGone> TYPE = Bytes.type("pod_gone");
        static final StreamCodec<FriendlyByteBuf, PodGone> CODEC =
                StreamCodec.of((b, p) -> b.writeLong(p.cell), b -> new PodGone(b.readLong()));

        @Override public Type<PodGone> type() { return TYPE; }
    }

    /**
     * Same one-long layout as PodReady and PodGone; only its Type, pod_stopped, sets it apart.
     */
    record PodStopped(long cell) implements ToClient {
        static final Type<PodStopped> TYPE = Bytes.type("pod_stopped");
        static final StreamCodec<FriendlyByteBuf, PodStopped> CODEC =
                StreamCodec.of((b, p) -> b.writeLong(p.cell), b -> new PodStopped(b.readLong()));

        @Override public Type<PodStopped> type() { return TYPE; }
    }

    /** The block box of the pod in a cell changed. */
    record PodResized(long cell, BlockBounds blocks) implements ToClient {
        static final Type<PodResized> TYPE = Bytes.type("pod_resized");
        static final StreamCodec<FriendlyByteBuf, PodResized> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeLong(p.cell);
                    // The box follows the cell as six ints, so this message carries 32 bytes of
                    // fields.
                    Bytes.putBlocks(b, p.blocks);
                },
                b -> new PodResized(b.readLong(), Bytes.blocks(b))
        );

        @Override public Type<PodResized> type() { return TYPE; }
    }

    /** A pod got a new name, or lost its name (null). */
    record PodRenamed(UUID id, @Nullable String name) implements ToClient {
        static final Type<PodRenamed> TYPE = Bytes.type("pod_renamed");
        static final StreamCodec<FriendlyByteBuf, PodRenamed> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.id);
                    // A null name goes as an absent flag, so clients can tell a removed name from
                    // an empty one.
                    Bytes.putName(b, p.name);
                },
                b -> new PodRenamed(b.readUUID(), Bytes.name(b))
        );

        @Override public Type<PodRenamed> type() { return TYPE; }
    }

    /** A piece split off a parent pod, with {@code inParent} its pose relative to the parent. */
    record PodSplit(UUID piece, UUID parent, Pose inParent) implements ToClient {
        static final Type<PodSplit> TYPE = Bytes.type("pod_split");
        static final StreamCodec<FriendlyByteBuf, PodSplit> CODEC = StreamCodec.of(
                (b, p) -> {
                    // Both UUIDs come before the pose, and the decoder reads piece first, then
                    // parent; swapping the two would attach the piece to the wrong pod.
                    b.writeUUID(p.piece).writeUUID(p.parent);
                    Bytes.putPose(b, p.inParent);
                },
                b -> new PodSplit(b.readUUID(), b.readUUID(), Bytes.pose(b))
        );

        @Override public Type<PodSplit> type() { return TYPE; }
    }

    /** The poses of the moved pods at one tick, with the milliseconds since the last such message. */
    record Poses(int tick, int sinceLastMs, boolean still, List<Moved> moved) implements ToClient {
        static final Type<Poses> TYPE = Bytes.type("poses");
        static final StreamCodec<FriendlyByteBuf, Poses> CODEC = StreamCodec.of(
                (b, p) -> {
                    // A header of three fields, then the entry count as a VarInt so the reader
                    // knows how many entries follow.
                    b.writeVarInt(p.tick).writeVarInt(p.sinceLastMs).writeBoolean(p.still);
                    b.writeVarInt(p.moved.size());
                    for (Moved m : p.moved) {
                        // Each entry is an eight-byte cell plus a 64-byte pose, 72 bytes; three
                        // moved pods add 216 bytes after the header.
                        b.writeLong(m.cell);
                        Bytes.putPose(b, m.pose);
                    }
                },
                b -> {
                    int tick = b.readVarInt();
                    int since = b.readVarInt();
                    boolean still = b.readBoolean();
                    int count = b.readVarInt();
                    // The list is sized from the count read off the wire before any entry is read.
                    List<Moved> moved = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) moved.add(new Moved(b.readLong(), Bytes.pose(b)));
                    return new Poses(tick, since, still, moved);
                }
        );

        @Override public Type<Poses> type() { return TYPE; }
    }

    /**
     * One pod's cell and its pose at the tick of the enclosing Poses message.
     */
    record Moved(long cell, Pose pose) {}

    /** Holds the player at a spot on a pod. */
    record HoldPlayer(UUID pod, Vector3dc spot) implements ToClient {
        static final Type<HoldPlayer> TYPE = Bytes.type("hold_player");
        static final StreamCodec<FriendlyByteBuf, HoldPlayer> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.pod);
                    // The spot goes as three doubles after the pod's UUID, 40 bytes in all.
                    Bytes.putPoint(b, p.spot);
                },
                b -> new HoldPlayer(b.readUUID(), Bytes.point(b))
        );

        @Override public Type<HoldPlayer> type() { return TYPE; }
    }

    /** The server's current block data files. */
    record PhysicsData(BlockData.Files files) implements ToClient {
        static final Type<PhysicsData> TYPE = Bytes.type("physics_data");
        /**
         * Encodes the files through BlockData.Files.CODEC rather than hand-written fields;
         * composite with one field reads the files back and passes them to the constructor.
         */
        static final StreamCodec<FriendlyByteBuf, PhysicsData> CODEC =
                StreamCodec.composite(ByteBufCodecs.fromCodec(BlockData.Files.CODEC), PhysicsData::files, PhysicsData::new);

        /**
         * Wraps whatever BlockData.now returns when called.
         */
        public static PhysicsData now() { return new PhysicsData(BlockData.now()); }

        @Override public Type<PhysicsData> type() { return TYPE; }
    }

    /** The world's block changes, by identifier. */
    record WorldValues(Map<Identifier, BlockChange> world) implements ToClient {
        static final Type<WorldValues> TYPE = Bytes.type("world_values");
        /**
         * The whole map goes through a data Codec with Identifier keys and BlockChange values;
         * unboundedMap puts no fixed set on the keys.
         */
        static final StreamCodec<FriendlyByteBuf, WorldValues> CODEC = StreamCodec.composite(
                ByteBufCodecs.fromCodec(Codec.unboundedMap(Identifier.CODEC, BlockChange.CODEC)),
                WorldValues::world, WorldValues::new);

        @Override public Type<WorldValues> type() { return TYPE; }
    }
}
