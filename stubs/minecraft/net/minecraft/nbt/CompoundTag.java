// Stand-in for the game: only what this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /** The compound as it is, in any format; NBT passes through untouched. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            Object tag = ops == NbtOps.INSTANCE ? input : ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag c ? DataResult.success(c) : DataResult.error(() -> "Not a compound tag: " + input);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(ops == NbtOps.INSTANCE ? (T) value : NbtOps.INSTANCE.convertTo(ops, value));
        }
    };

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Tag put(String key, Tag value) {
        // A null value is stored as is; the game's put throws on null.
        return tags.put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, NumericTag.of(TAG_INT, value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, NumericTag.ofBoolean(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return get(key) instanceof ListTag l ? l : new ListTag();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return get(key) instanceof NumericTag n ? n.number().byteValue() != 0 : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return get(key) instanceof NumericTag n ? n.number().intValue() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return get(key) instanceof StringTag s ? s.value() : fallback;
    }

    public Optional<int[]> getIntArray(String key) {
        return get(key) instanceof IntArrayTag t ? Optional.of(t.data) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return get(key) instanceof ByteArrayTag t ? Optional.of(t.data) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return get(key) instanceof LongArrayTag t ? Optional.of(t.data) : Optional.empty();
    }

    /** Copies the other's entries in; compounds on both sides are merged key by key. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag in && get(e.getKey()) instanceof CompoundTag here) {
                here.merge(in);
            } else {
                put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream()
                .map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : StringTag.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
