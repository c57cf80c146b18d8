// Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** An entity's synced values, stored by accessor id; a change is told to the holder and marked dirty. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();
    public static final int MAX_ID_VALUE = 254;

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /**
     * The next id for the class: one past the last id given to it or to its nearest superclass
     * that has ids, so a subclass's ids follow its parents'.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
            EntityDataSerializer<T> serializer) {
        int id;
        synchronized (LAST_ID_BY_CLASS) {
            int last = -1;
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                Integer known = LAST_ID_BY_CLASS.get(c);
                if (known != null) {
                    last = known;
                    break;
                }
            }
            id = last + 1;
            if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            LAST_ID_BY_CLASS.put(clazz, id);
        }
        return serializer.createAccessor(id);
    }

    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id >= itemsById.length || itemsById[id] == null) {
            throw new IllegalArgumentException("Data value id not found: " + id + " in " + entity.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) itemsById[id];
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed values since the last call, clearing their dirty marks. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                values.add(item.value());
            }
        }
        return values;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && !Objects.equals(item.value, item.initialValue)) values.add(item.value());
        }
        return values.isEmpty() ? null : values;
    }

    /** Takes values received for this entity (as the client does), telling the holder. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = value.id() < itemsById.length ? itemsById[value.id()] : null;
            if (item == null) throw new IllegalStateException("Unknown data value id " + value.id());
            assign(item, value);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        if (!Objects.equals(value.serializer(), item.accessor.serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.accessor.id());
        }
        item.value = ((DataValue<T>) value).value();
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeByte(id);
            buffer.writeVarInt(EntityDataSerializers.getSerializedId(serializer));
            serializer.codec().encode(buffer, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buffer, int id) {
            EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(buffer.readVarInt());
            // This stub throws IllegalStateException for an unknown serializer id, where the real
            // class throws Netty's DecoderException, so a catch written for one misses the other.
            if (serializer == null) throw new IllegalStateException("Unknown serializer type for data value " + id);
            return read(buffer, id, serializer);
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buffer, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buffer));
        }
    }

    public static class Builder {
        private final SyncedDataHolder context;
        private final List<DataItem<?>> itemsById = new ArrayList<>();

        public Builder(SyncedDataHolder context) {
            this.context = context;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            while (itemsById.size() <= id) itemsById.add(null);
            if (itemsById.get(id) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            if (EntityDataSerializers.getSerializedId(accessor.serializer()) < 0) {
                throw new IllegalArgumentException("Unregistered serializer " + accessor.serializer() + " for " + id + "!");
            }
            itemsById.set(id, new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Unlike the real builder, which throws when any id in its array was never defined, this
         * stub leaves such gaps null, so the undefined accessor fails only later, in getItem's
         * check.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(context, itemsById.toArray(new DataItem<?>[0]));
        }
    }
}
