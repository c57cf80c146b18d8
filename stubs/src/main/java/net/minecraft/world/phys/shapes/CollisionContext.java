// Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new EntityCollisionContext(null);

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    /** The entity the shape is asked for, or null for the empty context. */
    Entity getEntity();

    record EntityCollisionContext(Entity entity) implements CollisionContext {
        @Override
        public Entity getEntity() { return entity; }
    }
}
