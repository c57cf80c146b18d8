// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
