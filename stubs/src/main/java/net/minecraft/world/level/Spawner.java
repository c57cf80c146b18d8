// Stand-in for the host's net.minecraft.world.level.Spawner (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/** A block entity that spawns mobs of a settable type. */
public interface Spawner {
    void setEntityId(EntityType<?> type, RandomSource random);
}
