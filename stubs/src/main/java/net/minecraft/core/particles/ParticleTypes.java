// Stand-in for the host's net.minecraft.core.particles.ParticleTypes (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.particles;

public class ParticleTypes {
}
