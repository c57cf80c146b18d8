// Stand-in for the host's net.minecraft.core.HolderSet (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

/** A fixed set of registry entries (the host also has tag-backed sets). */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public Stream<Holder<T>> stream() { return contents.stream(); }

        @Override
        public int size() { return contents.size(); }

        @Override
        public boolean contains(Holder<T> holder) {
            return contents.stream().anyMatch(h -> h.value() == holder.value());
        }

        @Override
        public java.util.Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
