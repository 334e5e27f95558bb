// Stand-in for DataFixerUpper: a codec for some keys of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public abstract class MapCodec<A> {
    protected MapCodec() {
    }

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    // Adds this codec's keys to into.
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into);

    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> fields.decode(ops, map));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return fields.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        };
    }

    <S> MapCodec<S> xmap(Function<A, S> to, Function<S, A> from) {
        // This xmap is package-private, so only this package can call it, unlike DFU, where
        // MapCodec.xmap is public.
        MapCodec<A> base = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return base.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> into) {
                return base.encode(from.apply(value), ops, into);
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return base.keys(ops);
            }
        };
    }

    // One key. An optional key that is missing decodes to defaultValue, and defaultValue is not written.
    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T element = input.get(name);
                if (element == null) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return codec.parse(ops, element).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> into) {
                if (optional && Objects.equals(value, defaultValue)) {
                    return DataResult.success(into);
                }
                return codec.encodeStart(ops, value).mapError(e -> name + ": " + e).map(element -> {
                    into.put(name, element);
                    return into;
                });
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }
        };
    }
}
