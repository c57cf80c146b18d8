// Stand-in for the host's net.minecraft.tags.DamageTypeTags (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.tags;

public class DamageTypeTags {
}
