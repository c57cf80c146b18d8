// Stand-in for the host's net.minecraft.resources.ResourceKey (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.resources;

public class ResourceKey {
}
