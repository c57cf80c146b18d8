// Stand-in for the host's net.minecraft.core.MappedRegistry (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry kept in insertion order: id -> holder, value -> holder, and numeric ids. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumericId = new ArrayList<>();
    private final Function<T, Holder.Reference<T>> intrusiveHolder;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** intrusiveHolder gives the holder an object carries itself (Item.builtInRegistryHolder(), ...). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<T, Holder.Reference<T>> intrusiveHolder) {
        this.key = key;
        this.intrusiveHolder = intrusiveHolder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        // Only a duplicate id is rejected here. A value registered a second time is accepted and
        // gets a second numeric id. The host's MappedRegistry also throws on a duplicate value,
        // and on any write after the registry is frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        Holder.Reference<T> holder = intrusiveHolder != null ? intrusiveHolder.apply(value) : null;
        // If intrusiveHolder returns null, this stub falls back to a stand-alone holder. The
        // host's registry with intrusive holders fails the registration when the value has no
        // holder.
        if (holder == null) holder = Holder.Reference.createStandAlone(entryKey);
        holder.bindKey(entryKey);
        holder.bindValue(value);
        byId.put(id, holder);
        byValue.put(value, holder);
        byNumericId.add(value);
        return holder;
    }

    /** Puts the tag on the holders of the given ids (and only on them). */
    public void bindTag(TagKey<T> tag, Iterable<Identifier> ids) {
        Set<Identifier> members = new LinkedHashSet<>();
        ids.forEach(members::add);
        for (Map.Entry<Identifier, Holder.Reference<T>> e : byId.entrySet()) {
            Holder.Reference<T> holder = e.getValue();
            Set<TagKey<T>> tags = holder.tags().collect(Collectors.toCollection(LinkedHashSet::new));
            if (members.contains(e.getKey())) tags.add(tag); else tags.remove(tag);
            holder.bindTags(tags);
        }
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) if (holder.is(tag)) out.add(holder);
        return out;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        // Scans by identity, so each lookup takes time in proportion to the registry size, where
        // the host keeps a value-to-id map. Both return -1 for an unknown value.
        for (int i = 0; i < byNumericId.size(); i++) if (byNumericId.get(i) == value) return i;
        return -1;
    }

    @Override
    public T byId(int id) { return id >= 0 && id < byNumericId.size() ? byNumericId.get(id) : null; }

    @Override
    public T getValue(ResourceKey<T> entryKey) { return entryKey == null ? null : getValue(entryKey.identifier()); }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return get(entryKey.identifier()); }

    @Override
    public Set<Identifier> keySet() { return Set.copyOf(byId.keySet()); }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byId.values().stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId.values()) out.add(Map.entry(holder.key(), holder.value()));
        return out;
    }

    @Override
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) { return byId.containsKey(entryKey.identifier()); }

    @Override
    public int size() { return byId.size(); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId.values()).stream(); }

    @Override
    public Iterator<T> iterator() { return List.copyOf(byNumericId).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.identifier() + " (" + byId.size() + ")]"; }
}
