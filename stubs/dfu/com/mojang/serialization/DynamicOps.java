// Stand-in for DataFixerUpper: only what this mod's codecs need.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createInt(int value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(List<T> values);

    // Keys keep their order.
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    // Copies a value into another format: tries number, boolean, string, list, map, else empty.
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out == this) {
            return (U) input;
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            Number n = number.getOrThrow();
            boolean whole = n instanceof Integer || n instanceof Short || n instanceof Byte
                    || n.toString().matches("-?\\d+");
            // Only int or double is ever made, so the whole number 3000000000 becomes a double.
            // DFU's JsonOps converts to the narrowest of byte, short, int, long, float or double.
            return whole && n.longValue() == n.intValue() ? out.createInt(n.intValue()) : out.createDouble(n.doubleValue());
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) {
            return out.createBoolean(bool.getOrThrow());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return out.createString(string.getOrThrow());
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) {
            return out.createList(list.getOrThrow().stream().map(e -> convertTo(out, e)).toList());
        }
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> copy = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> copy.put(k, convertTo(out, v)));
            return out.createMap(copy);
        }
        return out.empty();
    }
}
