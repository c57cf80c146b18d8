// Stand-in for the host's net.minecraft.server.level.ParticleStatus (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.level;

public enum ParticleStatus {
    ;
}
