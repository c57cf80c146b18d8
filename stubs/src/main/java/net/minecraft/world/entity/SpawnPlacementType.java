// Stand-in for the host's net.minecraft.world.entity.SpawnPlacementType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

/** Where a natural spawn may be placed. */
public interface SpawnPlacementType {
    boolean isSpawnPositionOk(ServerLevelAccessor level, BlockPos pos, EntityType<?> type);
}
