// Stand-in for the host's net.minecraft.world.entity.PathfinderMob (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public float getWalkTargetValue(BlockPos pos) { return 0.0F; }

    public boolean isPathFinding() { return !getNavigation().isDone(); }
}
