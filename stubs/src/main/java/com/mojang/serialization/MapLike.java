// Stand-in for the host's com.mojang.serialization.MapLike (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/** The entries of a map-shaped value, keyed by strings. */
public interface MapLike<T> {
    T get(String key);

    Stream<Map.Entry<String, T>> entries();

    static <T> MapLike<T> forMap(Map<String, T> map) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                return map.get(key);
            }

            @Override
            public Stream<Map.Entry<String, T>> entries() {
                return map.entrySet().stream();
            }
        };
    }
}
