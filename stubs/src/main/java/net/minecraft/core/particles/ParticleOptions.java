// Stand-in for the host's net.minecraft.core.particles.ParticleOptions (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
