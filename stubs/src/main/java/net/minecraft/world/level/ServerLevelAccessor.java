// Stand-in for the host's net.minecraft.world.level.ServerLevelAccessor (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A LevelAccessor that belongs to a server level (world generation writes through one). */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
