// Stand-in for the host's net.minecraft.core.DefaultedMappedRegistry (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Unlike the host class, getId and byId are not overridden here, so an unknown value gives -1 and
 * an out-of-range id gives null instead of the default entry's.
 */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key,
            Function<T, Holder.Reference<T>> intrusiveHolder) {
        super(key, intrusiveHolder);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override
    public Identifier getDefaultKey() { return defaultKey; }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T getValue(Identifier id) {
        T value = super.getValue(id);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(super.getValue(id)); }

    @Override
    public Optional<T> getOptional(ResourceKey<T> key) { return getOptional(key.identifier()); }
}
