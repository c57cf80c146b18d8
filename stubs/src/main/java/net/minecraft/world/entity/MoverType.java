// Stand-in for the host's net.minecraft.world.entity.MoverType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
