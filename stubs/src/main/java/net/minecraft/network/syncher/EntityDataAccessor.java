// Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.syncher;

/** The slot of one synced value: its id within the entity and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() {
        return id;
    }

    public EntityDataSerializer<T> getSerializer() {
        return serializer;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof EntityDataAccessor<?> that && id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "<entity data: " + id + ">";
    }
}
