// Stand-in for the host's net.minecraft.world.level.storage.LevelData (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** World-wide saved settings; the stand-in keeps the spawn point. */
public interface LevelData {
    RespawnData getRespawnData();

    /** Where players spawn: dimension, position and facing. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos.immutable(), yaw, pitch);
        }
    }
}
