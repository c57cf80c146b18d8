// Stand-in for the host's net.minecraft.world.entity.SpawnPlacementTypes (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
