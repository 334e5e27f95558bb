// Stand-in for DataFixerUpper: only what this mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<Integer> INT = of(Codec::readInt, DynamicOps::createInt);
    Codec<Double> DOUBLE = of(Codec::readDouble, DynamicOps::createDouble);
    Codec<Boolean> BOOL = of(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<String> STRING = of(DynamicOps::getStringValue, DynamicOps::createString);

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return DOUBLE.flatXmap(check, check);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> read = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach((name, element) -> {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(name));
                        DataResult<V> value = valueCodec.parse(ops, element);
                        key.ifError(e -> errors.add("key " + name + ": " + e.message()));
                        value.ifError(e -> errors.add(name + ": " + e.message()));
                        if (key.isSuccess() && value.isSuccess()) {
                            read.put(key.getOrThrow(), value.getOrThrow());
                        }
                    });
                    // One entry whose key or value fails makes the whole result an error that
                    // carries no map. DFU's map codec returns an error that still holds the
                    // entries that did parse as a partial result.
                    return errors.isEmpty()
                            ? DataResult.success(Collections.unmodifiableMap(read))
                            : DataResult.error(() -> String.join("; ", errors));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> written = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : value.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> element = valueCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) {
                        return DataResult.error(() -> "key " + entry.getKey() + ": " + key.error().get().message());
                    }
                    if (element.isError()) {
                        return element.mapError(e -> key.getOrThrow() + ": " + e);
                    }
                    written.put(key.getOrThrow(), element.getOrThrow());
                }
                return DataResult.success(ops.createMap(written));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    List<A> read = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (int i = 0; i < elements.size(); i++) {
                        int index = i;
                        element.parse(ops, elements.get(i))
                                .ifSuccess(read::add)
                                .ifError(e -> errors.add("[" + index + "]: " + e.message()));
                    }
                    // As in the map codec above, one bad element leaves no partial list here,
                    // while DFU keeps the good elements as a partial result.
                    return errors.isEmpty()
                            ? DataResult.success(List.copyOf(read))
                            : DataResult.error(() -> String.join("; ", errors));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> written = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> one = element.encodeStart(ops, a);
                    if (one.isError()) {
                        return one;
                    }
                    written.add(one.getOrThrow());
                }
                return DataResult.success(ops.createList(written));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> base.encodeStart(ops, (A) a));
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null)
                .xmap(Optional::ofNullable, optional -> optional.orElse(null));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }

    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    private static <T> DataResult<Integer> readInt(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::intValue);
    }

    private static <T> DataResult<Double> readDouble(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::doubleValue);
    }

    static <A> Codec<A> of(Reader<A> reader, Writer<A> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return reader.read(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(writer.write(ops, value));
            }
        };
    }
}
