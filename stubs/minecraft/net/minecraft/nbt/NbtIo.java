// Stand-in for the game: gzip files of tags in this stand-in's own binary form.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    protected NbtIo() {
    }

    /**
     * Here no name string follows the root's id, but the game's compressed files carry one after
     * it. Files written by this stub and files written by the game therefore can't be read by each
     * other.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out));
        writeAnyTag(tag, data);
        data.close();
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file))))) {
            if (readAnyTag(in, accounter) instanceof CompoundTag tag) {
                return tag;
            }
            throw new IOException("Root tag must be a compound tag");
        }
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    /**
     * The accounter is ignored, so nesting depth and size are never checked. The game's reader
     * charges both to the accounter and throws when a limit is passed.
     */
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        return readPayload(in.readByte(), in);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case NumericTag n -> {
                switch (n.getId()) {
                    case Tag.TAG_BYTE -> out.writeByte(n.number().byteValue());
                    case Tag.TAG_SHORT -> out.writeShort(n.number().shortValue());
                    case Tag.TAG_LONG -> out.writeLong(n.number().longValue());
                    case Tag.TAG_FLOAT -> out.writeFloat(n.number().floatValue());
                    case Tag.TAG_DOUBLE -> out.writeDouble(n.number().doubleValue());
                    default -> out.writeInt(n.number().intValue());
                }
            }
            case StringTag s -> out.writeUTF(s.value());
            case ByteArrayTag a -> {
                out.writeInt(a.data.length);
                out.write(a.data);
            }
            case IntArrayTag a -> {
                out.writeInt(a.data.length);
                for (int v : a.data) {
                    out.writeInt(v);
                }
            }
            case LongArrayTag a -> {
                out.writeInt(a.data.length);
                for (long v : a.data) {
                    out.writeLong(v);
                }
            }
            // Each element is written with its own id after the count. The game writes one element
            // id before the count and then only bare payloads.
            case ListTag list -> {
                out.writeInt(list.size());
                for (Tag t : list) {
                    writeAnyTag(t, out);
                }
            }
            case CompoundTag c -> {
                for (String key : c.keySet()) {
                    out.writeByte(c.get(key).getId());
                    out.writeUTF(key);
                    writePayload(c.get(key), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> {
            }
        }
    }

    private static Tag readPayload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return NumericTag.of(id, in.readByte());
            case Tag.TAG_SHORT:
                return NumericTag.of(id, in.readShort());
            case Tag.TAG_INT:
                return NumericTag.of(id, in.readInt());
            case Tag.TAG_LONG:
                return NumericTag.of(id, in.readLong());
            case Tag.TAG_FLOAT:
                return NumericTag.of(id, in.readFloat());
            case Tag.TAG_DOUBLE:
                return NumericTag.of(id, in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(readPayload(in.readByte(), in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte type = in.readByte(); type != Tag.TAG_END; type = in.readByte()) {
                    String key = in.readUTF();
                    c.put(key, readPayload(type, in));
                }
                return c;
            }
            default:
                throw new IOException("Unknown tag type " + id);
        }
    }
}
