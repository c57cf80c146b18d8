// Stand-in for the host's net.minecraft.client.particle.Particle (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.particle;

public class Particle {
}
