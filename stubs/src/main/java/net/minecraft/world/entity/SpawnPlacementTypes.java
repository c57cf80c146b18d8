// Stand-in for the host's net.minecraft.world.entity.SpawnPlacementTypes (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    SpawnPlacementType IN_WATER = (level, pos, type) -> true;
    SpawnPlacementType IN_LAVA = (level, pos, type) -> true;
    /** The stand-in has no collision shapes: any position counts as ground. */
    SpawnPlacementType ON_GROUND = (level, pos, type) -> true;
}
