// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

public class StructureType {
}
