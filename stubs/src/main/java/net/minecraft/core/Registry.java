// Stand-in for the host's net.minecraft.core.Registry (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T getValue(ResourceKey<T> key);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    @Override
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Set<Identifier> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    int size();

    Holder<T> wrapAsHolder(T value);

    /** Every holder carrying the tag (tags are bound onto the holders by whoever loads them). */
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    /** Adds an entry; the stand-in's registries are all open (the host freezes them after loading). */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(containsKey(id) ? getValue(id) : null); }

    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(containsKey(key) ? getValue(key) : null); }

    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    default Stream<T> stream() { return listElements().map(Holder.Reference::value); }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
