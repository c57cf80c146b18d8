// Stand-in for the host's net.minecraft.core.RegistryAccess (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** No registries at all (the host's empty access); a world wants fromBuiltIn(). */
    Frozen EMPTY = new Frozen() {
        @Override
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    };

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    interface Frozen extends RegistryAccess {
    }

    /**
     * The built-in registries plus one open registry per data-driven key (damage types,
     * dimensions, biomes...), made empty on first lookup for whoever loads them to fill.
     */
    static Frozen fromBuiltIn() { return new ImmutableRegistryAccess(); }

    final class ImmutableRegistryAccess implements Frozen {
        private final Map<Identifier, Registry<?>> dataRegistries = new LinkedHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            Registry<?> data = dataRegistries.computeIfAbsent(key.identifier(),
                    id -> new MappedRegistry<>((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) key));
            return Optional.of((Registry<E>) data);
        }
    }
}
