// Stand-in for DataFixerUpper (com.mojang.serialization), written for DalneTro from the mod's own calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Codecs write to and read from plain Java values (see DynamicOps); reading throws on bad input.
 */
public interface Codec<A> {
    Codec<Integer> INT = of(value -> value, value -> ((Number) value).intValue());
    Codec<Boolean> BOOL = of(value -> value, value -> (Boolean) value);
    Codec<String> STRING = of(value -> value, value -> (String) value);

    Object write(A value);

    A read(Object value);

    static <A> Codec<A> of(Function<A, Object> writer, Function<Object, A> reader) {
        return new Codec<>() {
            @Override
            public Object write(A value) {
                return writer.apply(value);
            }

            @Override
            public A read(Object value) {
                return reader.apply(value);
            }
        };
    }

    /**
     * This stub turns every RuntimeException thrown while writing or reading into an error
     * DataResult, here and in parse, including one thrown inside an xmap function. In
     * DataFixerUpper, such an exception from a mapping function propagates instead.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try {
            return DataResult.success(ops.fromJava(write(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Cannot encode " + input + ": " + e.getMessage());
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.toJava(input)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Cannot decode " + input + ": " + e.getMessage());
        }
    }

    default <B> Codec<B> xmap(Function<A, B> to, Function<B, A> from) {
        return of(value -> write(from.apply(value)), value -> to.apply(read(value)));
    }

    default Codec<List<A>> listOf() {
        return of(values -> values.stream().map(this::write).toList(), value -> {
            List<A> result = new ArrayList<>();
            for (Object element : (List<?>) value) {
                result.add(read(element));
            }
            return List.copyOf(result);
        });
    }
}
