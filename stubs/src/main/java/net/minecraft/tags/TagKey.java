// Stand-in for the host's net.minecraft.tags.TagKey (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.tags;

public class TagKey {
}
