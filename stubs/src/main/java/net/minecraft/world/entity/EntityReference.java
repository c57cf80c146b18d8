// Stand-in for the host's net.minecraft.world.entity.EntityReference (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A reference to an entity by UUID, resolved (and cached) through the level. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(T entity) {
        this.entity = entity;
        this.uuid = entity.getUUID();
    }

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity);
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() { return uuid; }

    public boolean matches(Entity other) { return uuid.equals(other.getUUID()); }

    public T getEntity(Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved()) return entity;
        if (level instanceof ServerLevel serverLevel) {
            Entity found = serverLevel.getEntity(uuid);
            if (type.isInstance(found)) entity = type.cast(found);
            else entity = null;
        }
        return entity;
    }

    public static <T extends Entity> T get(EntityReference<T> reference, Level level, Class<T> type) {
        return reference == null ? null : reference.getEntity(level, type);
    }
}
