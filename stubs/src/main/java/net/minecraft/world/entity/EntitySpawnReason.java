// Stand-in for the host's net.minecraft.world.entity.EntitySpawnReason (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    ;
}
