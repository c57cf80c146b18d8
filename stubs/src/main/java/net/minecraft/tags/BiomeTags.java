// Stand-in for the host's net.minecraft.tags.BiomeTags (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.tags;

public class BiomeTags {
}
