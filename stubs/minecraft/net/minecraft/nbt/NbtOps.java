// Stand-in for the game: DynamicOps over tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createInt(int value) {
        return NumericTag.of(Tag.TAG_INT, value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return NumericTag.ofBoolean(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag map = new CompoundTag();
        values.forEach(map::put);
        return map;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) {
            return DataResult.success(n.number());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        if (input instanceof NumericTag n) {
            return DataResult.success(n.number().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) {
            return DataResult.success(s.value());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        List<Tag> out = new ArrayList<>();
        switch (input) {
            case ListTag list -> out.addAll(list);
            case ByteArrayTag a -> {
                for (byte v : a.data) {
                    out.add(NumericTag.of(Tag.TAG_BYTE, v));
                }
            }
            case IntArrayTag a -> {
                for (int v : a.data) {
                    out.add(NumericTag.of(Tag.TAG_INT, v));
                }
            }
            case LongArrayTag a -> {
                for (long v : a.data) {
                    out.add(NumericTag.of(Tag.TAG_LONG, v));
                }
            }
            default -> {
                return DataResult.error(() -> "Not a list: " + input);
            }
        }
        return DataResult.success(out);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> map = new LinkedHashMap<>();
            c.keySet().forEach(k -> map.put(k, c.get(k)));
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
