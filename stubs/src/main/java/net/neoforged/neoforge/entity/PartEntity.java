// Stand-in for the host's net.neoforged.neoforge.entity.PartEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/**
 * One part of a multipart entity. Parts are not added to the level on their own; the parent
 * owns them, and hits on a part are meant for the parent.
 */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
