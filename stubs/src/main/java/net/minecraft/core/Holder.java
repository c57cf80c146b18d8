// Stand-in for the host's net.minecraft.core.Holder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }

    default boolean is(TagKey<T> tag) { return false; }

    default boolean is(Holder<T> other) { return value() == other.value(); }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A holder with a registry key; registries hand these out and bind key, value and tags. */
    class Reference<T> implements Holder<T> {
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        /**
         * The host's factories also take the owning registry; holders in this stub record no
         * owner.
         */
        protected Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** For objects that carry their own holder (items, blocks, entity types); the key comes at registration. */
        public static <T> Reference<T> createIntrusive(T value) { return new Reference<>(null, value); }

        public static <T> Reference<T> createStandAlone(ResourceKey<T> key) { return new Reference<>(key, null); }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry");
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        @Override
        public boolean isBound() { return key != null && value != null; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }

        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override
        public Stream<TagKey<T>> tags() { return tags.stream(); }

        public void bindKey(ResourceKey<T> key) {
            if (this.key != null && !this.key.equals(key)) throw new IllegalStateException("Can't change holder key: " + this.key + " -> " + key);
            this.key = key;
        }

        public void bindValue(T value) { this.value = value; }

        public void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
