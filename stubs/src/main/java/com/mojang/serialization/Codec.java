// Stand-in for the host's com.mojang.serialization.Codec (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Turns a value into a serialized form through {@link DynamicOps} and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    static <A> Codec<A> of(Encode<A> encoder, Decode<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return encoder.encode(ops, input);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    /** The stand-in's encoder shape for {@link #of}. */
    interface Encode<A> {
        <T> DataResult<T> encode(DynamicOps<T> ops, A input);
    }

    /** The stand-in's decoder shape for {@link #of}. */
    interface Decode<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(value -> to.apply(value).map(s -> (S) s));
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null).xmap(Optional::ofNullable, optional -> optional.orElse(null));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded.isError()) return encoded;
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                // On a failing element this stub returns a bare error and drops the elements
                // already read, whereas DataFixerUpper's list codec keeps them as a partial result
                // beside the error.
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T value : (Iterable<T>) stream::iterator) {
                        DataResult<A> decoded = element.parse(ops, value);
                        if (decoded.isError()) return DataResult.error(() -> decoded.error().get().message());
                        out.add(decoded.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = elementCodec.encodeStart(ops, entry.getValue());
                    if (key.isError()) return DataResult.error(() -> key.error().get().message());
                    if (value.isError()) return value;
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                // As with lists, any bad key or value fails the whole map with no partial result,
                // while DataFixerUpper keeps the entries that did decode as a partial value.
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : (Iterable<Map.Entry<String, T>>) map.entries()::iterator) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
                        DataResult<V> value = elementCodec.parse(ops, entry.getValue());
                        if (key.isError()) return DataResult.error(() -> key.error().get().message());
                        if (value.isError()) return DataResult.error(() -> value.error().get().message());
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    private static <A> Codec<A> primitive(String name, Primitive<A> primitive) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(primitive.create(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return primitive.read(ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** How a primitive codec writes and reads its value. */
    interface Primitive<A> {
        <T> T create(DynamicOps<T> ops, A value);

        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    Codec<Boolean> BOOL = primitive("Bool", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    });
    Codec<Byte> BYTE = primitive("Byte", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Byte value) {
            return ops.createByte(value);
        }

        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }
    });
    Codec<Short> SHORT = primitive("Short", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Short value) {
            return ops.createShort(value);
        }

        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::shortValue);
        }
    });
    Codec<Integer> INT = primitive("Int", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    });
    Codec<Long> LONG = primitive("Long", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    });
    Codec<Float> FLOAT = primitive("Float", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    });
    Codec<Double> DOUBLE = primitive("Double", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    });
    Codec<String> STRING = primitive("String", new Primitive<>() {
        public <T> T create(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    });
}
