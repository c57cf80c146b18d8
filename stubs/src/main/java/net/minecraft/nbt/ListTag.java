// Stand-in for the host's net.minecraft.nbt.ListTag (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Unlike the host's ListTag, which is a collection tag, this stub implements only Tag on top of
 * its AbstractList base.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public void clear() {
        list.clear();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < size() ? get(index).asCompound() : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return index >= 0 && index < size() ? get(index).asList() : Optional.empty();
    }

    public ListTag getListOrEmpty(int index) {
        return getList(index).orElseGet(ListTag::new);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < size() ? get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int defaultValue) {
        return getInt(index).orElse(defaultValue);
    }

    public Optional<Double> getDouble(int index) {
        return index >= 0 && index < size() ? get(index).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int index, double defaultValue) {
        return getDouble(index).orElse(defaultValue);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < size() ? get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String defaultValue) {
        return getString(index).orElse(defaultValue);
    }

    /** The compound elements, skipping the others. */
    public Stream<CompoundTag> compoundStream() {
        return list.stream().flatMap(tag -> tag.asCompound().stream());
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy);
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag that && list.equals(that.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
