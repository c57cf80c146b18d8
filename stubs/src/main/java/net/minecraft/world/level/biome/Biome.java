// Stand-in for the host's net.minecraft.world.level.biome.Biome (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.biome;

public class Biome {
}
