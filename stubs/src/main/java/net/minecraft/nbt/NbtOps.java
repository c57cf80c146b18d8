// Stand-in for the host's net.minecraft.nbt.NbtOps (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** NBT as a serialized form for codecs. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // This stub picks the tag type from the number's runtime class, unlike the host's
        // createNumeric, which always makes a DoubleTag: an Integer 5 gives IntTag 5 here but
        // DoubleTag 5.0 there.
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.box())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case ByteArrayTag array -> DataResult.success(IntStream.range(0, array.size())
                    .mapToObj(i -> ByteTag.valueOf(array.getAsArray()[i])));
            case IntArrayTag array -> DataResult.success(Arrays.stream(array.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag array -> DataResult.success(Arrays.stream(array.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(String key) {
                return compound.get(key);
            }

            @Override
            public Stream<Map.Entry<String, Tag>> entries() {
                return compound.entrySet().stream();
            }
        });
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        return switch (input) {
            case EndTag end -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.value());
            case ShortTag s -> outOps.createShort(s.value());
            case IntTag i -> outOps.createInt(i.value());
            case LongTag l -> outOps.createLong(l.value());
            case FloatTag f -> outOps.createFloat(f.value());
            case DoubleTag d -> outOps.createDouble(d.value());
            case StringTag s -> outOps.createString(s.value());
            case ListTag list -> outOps.createList(list.stream().map(tag -> convertTo(outOps, tag)));
            // This stub turns byte, int and long arrays into plain lists of element values through
            // createList. The host calls createByteList, createIntList and createLongList instead,
            // which the output ops may override.
            case ByteArrayTag array -> outOps.createList(getStream(array).getOrThrow().map(tag -> convertTo(outOps, tag)));
            case IntArrayTag array -> outOps.createList(getStream(array).getOrThrow().map(tag -> convertTo(outOps, tag)));
            case LongArrayTag array -> outOps.createList(getStream(array).getOrThrow().map(tag -> convertTo(outOps, tag)));
            case CompoundTag compound -> {
                Map<String, U> map = new LinkedHashMap<>();
                compound.entrySet().forEach(entry -> map.put(entry.getKey(), convertTo(outOps, entry.getValue())));
                yield outOps.createMap(map);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + input);
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
